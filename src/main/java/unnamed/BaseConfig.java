/*
 * Holds mutable static defaults for sparkle offsets, timer box margin, line spacing and a danger
 * time limit.
 */
package unnamed;

public class BaseConfig {
    public static int leftSparkleDx = 5;          
    public static int leftSparkleDy = 15;           
    public static int rightSparkleDx = 0;          
    public static int rightSparkleDy = 0;    
    public static int timerBoxMargin = 6;              
    public static int lineSpacing = 5;    
    public static int dangerTimeLimit = 4000;       
}
