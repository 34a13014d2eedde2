package unnamed;

/**
 * Sprite con posizione, velocità, limiti di movimento
 * e una sequenza di frame da riprodurre come animazione.
 *
 */
public final class Sprite {

  /**
   * modalità statica
   */
  public static int MODE_STATIC = 3;
  /**
   * modalità animata: lo sprite viene disegnato solo durante il play
   */
  public static int MODE_ANIMATED = 4;
  /**
   * Il frame "vuoto", che non viene disegnato
   */
  public static int NO_FRAME = 0;

  /**
   * stato dell'animazione: 0 fermo, 1 in play
   */
  public int state;

  /**
   * numero di volte che l'animazione verrà ripetuta
   */
  public int repeatCount;

  /**
   * valore passato al disegno del frame, impostato a 20 da setMode
   */
  public int anchor;
  /**
   * posizione orizzontale dello sprite (in virgola fissa)
   */
  private int fixedX;
  /**
   * posizione verticale dello sprite (in virgola fissa)
   */
  private int fixedY;
  /**
   * velocità orizzontale dello sprite
   */
  private int velocityX;
  /**
   * velocità verticale dello sprite
   */
  private int velocityY;
  /**
   * livello limite per la posizione orizzontale
   */
  private int limitX;
  /**
   * livello limite per la posizione verticale
   */
  private int limitY;

  /**
   * modalità del gestore sprite
   */
  public int mode;
  /**
   * numero di frame nello sprite
   */
  private int frameCount;

  //
  // Indici per la gestione interna
  //

  /**
   * indice corrente tra i frame
   */
  private int currentIndex = 0;
  /**
   * indice all'ultimo controllo
   */
  private int lastIndex = -1;
  /**
   * array contenente i numeri dei frame da mostrare
   */
  private int[] frames;
  /**
   * durata in ms per ogni frame
   */
  private int[] durations;

  /**
   * costruttore della classe.
   * Inizializza le strip di frame vuote e lo stato a zero.
   */
  public Sprite() {
    this.frameCount = 0;
    this.frames = new int[MAX_FRAMES];
    this.durations = new int[MAX_FRAMES];
    /**
     * -1 indica una posizione libera
     */
    for (int i = 0; i < MAX_FRAMES; i++) {
      this.frames[i] = -1;
      this.durations[i] = -1;
    }
    this.state = 0;
  }

  /**
   * numero massimo di frame che grestisco in un animazione.
   */
  private static int MAX_FRAMES = 30;
  /**
   * tempo dall'inizio dell'istanza corrente di un frame.
   */
  private int frameTime;

  /**
   * applica la velocità allo sprite
   *
   * @param elapsed millisecondi trascorsi
   */
  private void applyVelocity(int elapsed) {

    if (this.velocityX != 0 || this.velocityY != 0) {
      /**
       * applico le velocita
       * se necessario ne inverto il verso
       */
      int velX = this.velocityX;
      int velY = this.velocityY;
      // Past the limit the velocity is reversed so the sprite heads back toward it.
      if (this.fixedX > this.limitX)
        velX = -velX;
      if (this.fixedY > this.limitY)
        velY = -velY;

      /**
       * salvo la posizioni dello sprite in due variabili
       */
      int oldX = this.fixedX;
      int oldY = this.fixedY;

      // Velocities are fixed-point units per second: a velocity of 2000 over 50 ms moves the
      // sprite 100 units.
      this.fixedX += velX * elapsed / 1000;
      this.fixedY += velY * elapsed / 1000;
      /**
       * se ho un limite verifico che la posizione calcolata
       * non sia andata oltre, in caso la riporto sul limite
       */
      if (this.limitX != -1) {
        // The limit works as a stop from either side. Moving forward the sprite may not go beyond
        // it, and moving backward it may not drop below it. A limit of -1 turns the clamp off.
        if (oldX < this.fixedX) {
          if (this.fixedX > this.limitX) {
            this.fixedX = this.limitX;
          }
        } else if (oldX > this.fixedX) {
          if (this.fixedX < this.limitX) {
            this.fixedX = this.limitX;
          }
        }
      }
      /**
       * vedi sopra
       */
      if (this.limitY != -1) {
        if (oldY < this.fixedY) {
          if (this.fixedY > this.limitY) {
            this.fixedY = this.limitY;
          }
        } else if (oldY > this.fixedY) {
          if (this.fixedY < this.limitY) {
            this.fixedY = this.limitY;
          }
        }
      }
    }
  }

  /**
   * definisce la modalità di gestione dello sprite
   * e riporta anchor a 20.
   *
   * @param md valore nuovo della modalità
   */
  public final void setMode(int md) {
    this.mode = md;
    this.anchor = 20;
  }

  /**
   * resetta lo sprite permettendo di tornare allo stato
   * di partenza, durante l'esecuzione del ciclo.
   */
  public final void reset() {
    // Only the indices are reset, and state and frameTime keep their values.
    this.lastIndex = currentIndex = 0;
  }

  /**
   * definisce la poszione dello sprite.
   * @param x posizione orizzontale
   * @param y posizione verticale
   */
  public final void setPosition(int x, int y) {
    // Positions are stored shifted left by Tuning.cellSize, and getX and getY shift back, dropping
    // the fractional bits.
    this.fixedX = x << Tuning.cellSize;
    this.fixedY = y << Tuning.cellSize;
  }

  /**
   * ottiene la locazione orizzontale dello sprite.
   * @return la pozizione x dello sprite
   */
  public final int getX() {
    return (this.fixedX >> Tuning.cellSize);
  }

  /**
   * ottiene la locazione verticale dello sprite.
   * @return la pozizione y dello sprite
   */
  private int getY() {
    return (this.fixedY >> Tuning.cellSize);
  }

  /**
   * aggiunge un frame all'animazione.
   * @param frameNumb indice del frame (rispetto alla strip)
   * @param frame il numero del frame (rispetto al tileset)
   * @param dur durata in ms di quel frame
   */
  public final void addFrame(int frameNumb, int frame, int dur) {
    this.frames[frameNumb] = frame;
    this.durations[frameNumb] = dur;
    // frameCount is the run of filled slots from index 0, so frames placed after an empty slot are
    // never played. frameNumb must be below MAX_FRAMES.
    this.frameCount = 0;
    for (int i = 0; i < MAX_FRAMES; i++) {
      if (this.frames[i] == -1)
        break;
      else
        this.frameCount++;
    }
  }

  /**
   * Il frame corrente di riferimento.
   * @return il numero del frame all'indice corrente
   */
  public final int getFrame() {
    // Returns -1 when no frame was added at the current index.
    return frames[this.currentIndex];
  }

  /**
   * Esegui sprite con ripetizioni.
   * @param repetitions numero di ripetizioni
   * @param force forza a riprodurre da capo
   */
  public final void play(int repetitions, boolean force) {
    // A call while the animation is playing is ignored. Without force, playback resumes from the
    // current frame.
    if (this.state == 0) {
      this.state = 1;// play
      this.repeatCount = repetitions;
      if (force) {
        this.currentIndex = 0;
      }
      frameTime = 0;
    }
  }

  /**
   * metodo di update, applica la velocità e avanza l'animazione.
   *
   * @param elapsed tempo in ms trascorso dall'ultimo update
   */
  public final void update(int elapsed) {
    this.applyVelocity(elapsed);
    /**
     * riassegno l'ultimo indice
     */
    this.lastIndex = this.currentIndex;
    this.frameTime += elapsed;
    switch (this.state) {
      case 1:// play
        /**
         * questa condizione viene verificata come vera
         * alla fine di ogni frame
         * ed è qui che devo effettuare l'aggiornamento
         * se non ripeto porto state = 0
         */
        if (this.frameTime >= this.durations[this.currentIndex]) {
          this.currentIndex++;
          if (this.currentIndex >= this.frameCount) {
            this.currentIndex = 0;
            // A negative repeatCount is never decremented and never reaches zero, so the animation
            // loops forever.
            if (this.repeatCount > 0) {
              this.repeatCount--;
            }
          }
          // When the repetitions run out, the sprite stays on the frame it just finished. With 2
          // repetitions it stops on the last frame after the second pass. A count of 0 stops after
          // the first frame.
          if (this.repeatCount == 0) {
            this.currentIndex = this.lastIndex;
            this.state = 0;
          }
          frameTime = 0;
        }
        break;
    }
  }

  /**
   * disegna il frame corrente dello sprite.
   *
   * @param graphics gestore grafico
   */
  public final void paint(SpriteCanvas graphics) {
    /**
     * in modalità animata lo sprite viene disegnato
     * solamente se l'animazione è in play
     */
    if ((this.mode == MODE_ANIMATED && this.state != 0) ||
            this.mode != MODE_ANIMATED) {
      // Empty slots (-1) and NO_FRAME are never drawn, so tile 0 cannot be shown.
      if (this.frames[this.currentIndex] != -1 &&
              this.frames[currentIndex] != NO_FRAME) {
        graphics.drawFrame(this.frames[this.currentIndex], this.getX(),
                this.getY(), this.anchor);
      }
    }
  }
}
