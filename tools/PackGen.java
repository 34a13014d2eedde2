import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds the game's resource pack from the readable sources in srcDir (pack.txt, fonts.txt,
 * frames.txt, strings.txt, sounds.txt) into outDir, whose files end up at the root of the jar.
 *
 * <pre>
 * java tools/PackGen.java src/main/pack target/pack
 * </pre>
 *
 * Output: "i", the index, and the resources "0", "1", ...: first one PNG per colour of
 * frames.txt, then the string blocks, then the silent WAV files. The index is read by
 * unnamed.ResourceLoader.init:
 *
 * <pre>
 * u8 flags (bit 0: wrap after any char)
 * SpriteCanvas: int cacheLimit; u16 frames + short ref each; u16 images + u16 resource each;
 *     u16 sprite records + 9 shorts each; u16 fonts + (byte face, style, size, short leading,
 *     descent) each; u16 0 glyph tables; u16 0 glyph index bytes
 * StringTable:  u16 resource of block 0; u8 blocks; u16 strings per block
 * SoundManager: u16 sounds + short slot each; u16 slots + (u16 resource, u8 MIME index) each
 * </pre>
 */
public class PackGen {
    record Frame(int width, int height, String colour, int inset) {}

    record Font(int face, int style, int size, int leading, int descent) {}

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java tools/PackGen.java <srcDir> <outDir>");
            System.exit(2);
        }
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        try {
            build(src, out);
        } catch (IllegalArgumentException e) {
            System.err.println("PackGen: " + e.getMessage());
            System.exit(1);
        }
    }

    static void build(Path src, Path out) throws IOException {
        Map<String, String> settings = readSettings(src.resolve("pack.txt"));
        List<Font> fonts = readFonts(src.resolve("fonts.txt"));
        Map<String, Integer> colours = new LinkedHashMap<>();
        List<Frame> frames = readFrames(src.resolve("frames.txt"), colours);
        List<String> strings = readStrings(src.resolve("strings.txt"));
        List<Integer> sounds = readSounds(src.resolve("sounds.txt"));

        Files.createDirectories(out);
        File[] old = out.toFile().listFiles();
        if (old != null) {
            for (File f : old) {
                if (f.isFile() && f.getName().matches("i|\\d+")) {
                    Files.delete(f.toPath());
                }
            }
        }
        int resource = 0;

        // One image per used colour, as large as its largest frame.
        Map<String, int[]> imageSizes = new LinkedHashMap<>();
        for (String name : colours.keySet()) {
            for (Frame f : frames) {
                if (f.colour().equals(name)) {
                    int[] size = imageSizes.computeIfAbsent(name, k -> new int[2]);
                    size[0] = Math.max(size[0], f.width());
                    size[1] = Math.max(size[1], f.height());
                }
            }
        }
        List<String> imageNames = new ArrayList<>(imageSizes.keySet());
        int[] imageResources = new int[imageNames.size()];
        for (int i = 0; i < imageNames.size(); i++) {
            int[] size = imageSizes.get(imageNames.get(i));
            imageResources[i] = resource;
            writePng(out.resolve(String.valueOf(resource++)), size[0], size[1],
                    colours.get(imageNames.get(i)));
        }

        // A frame that is a whole image refers to it; any other is a sprite record.
        short[] refs = new short[frames.size()];
        List<List<Integer>> records = new ArrayList<>();
        Map<List<Integer>, Integer> recordIndex = new HashMap<>();
        for (int i = 0; i < frames.size(); i++) {
            Frame f = frames.get(i);
            int image = imageNames.indexOf(f.colour());
            int[] size = imageSizes.get(f.colour());
            if (f.inset() == 0 && f.width() == size[0] && f.height() == size[1]) {
                refs[i] = (short) image;
                continue;
            }
            int n = f.inset();
            List<Integer> record = List.of(image, 0, 0, f.width() - 2 * n, f.height() - 2 * n,
                    -n, -n, f.width(), f.height());
            Integer index = recordIndex.get(record);
            if (index == null) {
                index = records.size();
                records.add(record);
                recordIndex.put(record, index);
            }
            refs[i] = (short) (imageNames.size() + index);
        }

        // String blocks.
        int perBlock = Integer.parseInt(settings.getOrDefault("strings-per-block", "256"));
        if (perBlock < 1 || perBlock > 65535) {
            throw new IllegalArgumentException("pack.txt: strings-per-block must be 1 to 65535");
        }
        int stringOffset = resource;
        List<Integer> blockSizes = new ArrayList<>();
        for (int start = 0; start < strings.size(); start += perBlock) {
            List<String> block = strings.subList(start, Math.min(strings.size(), start + perBlock));
            StringBuilder packed = new StringBuilder();
            StringBuilder lengths = new StringBuilder();
            for (String s : block) {
                packed.append(s);
                lengths.append((char) s.length());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            try {
                data.writeUTF(packed.toString());
                data.writeUTF(lengths.toString());
            } catch (java.io.UTFDataFormatException e) {
                throw new IllegalArgumentException("string block " + blockSizes.size()
                        + " is over 65535 bytes: lower strings-per-block in pack.txt");
            }
            Files.write(out.resolve(String.valueOf(resource++)), bytes.toByteArray());
            blockSizes.add(block.size());
        }
        if (blockSizes.size() > 255) {
            throw new IllegalArgumentException("more than 255 string blocks");
        }

        // Silent WAV data, one resource per length; one player slot per sound.
        Map<Integer, Integer> wavByLength = new LinkedHashMap<>();
        for (int ms : sounds) {
            if (!wavByLength.containsKey(ms)) {
                wavByLength.put(ms, resource);
                Files.write(out.resolve(String.valueOf(resource++)), silentWav(ms));
            }
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream(bytes);
        index.writeByte(Boolean.parseBoolean(settings.getOrDefault("wrap-every-char", "false")) ? 1 : 0);
        index.writeInt(Integer.parseInt(settings.getOrDefault("cache-limit", "1048576")));
        index.writeShort(refs.length);
        for (short ref : refs) {
            index.writeShort(ref);
        }
        index.writeShort(imageResources.length);
        for (int r : imageResources) {
            index.writeShort(r);
        }
        index.writeShort(records.size());
        for (List<Integer> record : records) {
            for (int v : record) {
                index.writeShort(v);
            }
        }
        index.writeShort(fonts.size());
        for (Font f : fonts) {
            index.writeByte(f.face());
            index.writeByte(f.style());
            index.writeByte(f.size());
            index.writeShort(f.leading());
            index.writeShort(f.descent());
        }
        index.writeShort(0); // no bitmap font glyph tables
        index.writeShort(0); // no glyph table index bytes
        index.writeShort(stringOffset);
        index.writeByte(blockSizes.size());
        for (int size : blockSizes) {
            index.writeShort(size);
        }
        index.writeShort(sounds.size());
        for (int i = 0; i < sounds.size(); i++) {
            index.writeShort(i);
        }
        index.writeShort(sounds.size());
        for (int ms : sounds) {
            index.writeShort(wavByLength.get(ms));
            index.writeByte(0); // audio/x-wav
        }
        Files.write(out.resolve("i"), bytes.toByteArray());

        System.out.println("PackGen: " + frames.size() + " frames (" + imageNames.size() + " images, "
                + records.size() + " sprite records), " + strings.size() + " strings, "
                + sounds.size() + " sounds; " + resource + " resources in " + out);
    }

    /** Non-blank lines that do not start with '#', each with its 1-based line number. */
    static List<Map.Entry<Integer, String>> lines(Path file) throws IOException {
        List<Map.Entry<Integer, String>> result = new ArrayList<>();
        List<String> all = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < all.size(); i++) {
            String line = all.get(i);
            if (!line.isBlank() && !line.stripLeading().startsWith("#")) {
                result.add(Map.entry(i + 1, line));
            }
        }
        return result;
    }

    static IllegalArgumentException error(Path file, int line, String message) {
        return new IllegalArgumentException(file.getFileName() + ":" + line + ": " + message);
    }

    static Map<String, String> readSettings(Path file) throws IOException {
        Map<String, String> settings = new HashMap<>();
        for (Map.Entry<Integer, String> e : lines(file)) {
            String[] t = e.getValue().trim().split("\\s+");
            if (t.length < 2) {
                throw error(file, e.getKey(), "expected KEY VALUE");
            }
            settings.put(t[0], t[1]);
        }
        return settings;
    }

    static List<Font> readFonts(Path file) throws IOException {
        Map<String, Integer> faces = Map.of("system", 0, "monospace", 32, "proportional", 64);
        Map<String, Integer> styles = Map.of("plain", 0, "bold", 1, "italic", 2, "underlined", 4);
        Map<String, Integer> sizes = Map.of("small", 8, "medium", 0, "large", 16);
        TreeMap<Integer, Font> fonts = new TreeMap<>();
        for (Map.Entry<Integer, String> e : lines(file)) {
            String[] t = e.getValue().trim().split("\\s+");
            if (t.length < 6 || !faces.containsKey(t[1]) || !sizes.containsKey(t[3])) {
                throw error(file, e.getKey(), "expected FONT FACE STYLE SIZE LEADING DESCENT");
            }
            int style = 0;
            for (String s : t[2].split("\\+")) {
                if (!styles.containsKey(s)) {
                    throw error(file, e.getKey(), "unknown style " + s);
                }
                style |= styles.get(s);
            }
            fonts.put(Integer.parseInt(t[0]), new Font(faces.get(t[1]), style, sizes.get(t[3]),
                    Integer.parseInt(t[4]), Integer.parseInt(t[5])));
        }
        if (fonts.isEmpty() || fonts.lastKey() != fonts.size() - 1) {
            throw error(file, 0, "fonts must be numbered 0, 1, 2... without gaps");
        }
        return new ArrayList<>(fonts.values());
    }

    static List<Frame> readFrames(Path file, Map<String, Integer> colours) throws IOException {
        TreeMap<Integer, Frame> frames = new TreeMap<>();
        for (Map.Entry<Integer, String> e : lines(file)) {
            int line = e.getKey();
            String[] t = e.getValue().trim().split("\\s+");
            if (t[0].equals("colour")) {
                if (t.length < 3 || !t[2].matches("[0-9a-fA-F]{6}")) {
                    throw error(file, line, "expected colour NAME RRGGBB");
                }
                colours.put(t[1], Integer.parseInt(t[2], 16));
                continue;
            }
            if (t.length < 3 || !t[0].matches("\\d+(-\\d+)?") || !t[1].matches("\\d+x\\d+")) {
                throw error(file, line, "expected FRAMES WIDTHxHEIGHT COLOUR [inset N]");
            }
            String[] ids = t[0].split("-");
            int first = Integer.parseInt(ids[0]);
            int last = Integer.parseInt(ids[ids.length - 1]);
            String[] size = t[1].split("x");
            int width = Integer.parseInt(size[0]);
            int height = Integer.parseInt(size[1]);
            if (!colours.containsKey(t[2])) {
                throw error(file, line, "unknown colour " + t[2]);
            }
            String[] insets = {"0"};
            if (t.length >= 5 && t[3].equals("inset")) {
                insets = t[4].split(",");
                if (insets.length != 1 && insets.length != last - first + 1) {
                    throw error(file, line, "give one inset, or one per frame");
                }
            }
            if (last < first || width < 1 || height < 1) {
                throw error(file, line, "bad frame range or size");
            }
            for (int id = first; id <= last; id++) {
                int inset = Integer.parseInt(insets[insets.length == 1 ? 0 : id - first]);
                if (inset < 0 || 2 * inset >= width || 2 * inset >= height) {
                    throw error(file, line, "inset too large for the frame");
                }
                if (frames.put(id, new Frame(width, height, t[2], inset)) != null) {
                    throw error(file, line, "frame " + id + " given twice");
                }
            }
        }
        for (int id = 0; id < frames.size(); id++) {
            if (!frames.containsKey(id)) {
                throw error(file, 0, "frame " + id + " is missing");
            }
        }
        return new ArrayList<>(frames.values());
    }

    static List<String> readStrings(Path file) throws IOException {
        TreeMap<Integer, String> strings = new TreeMap<>();
        for (Map.Entry<Integer, String> e : lines(file)) {
            String line = e.getValue();
            int digits = 0;
            while (digits < line.length() && Character.isDigit(line.charAt(digits))) {
                digits++;
            }
            if (digits == 0 || (digits < line.length() && !Character.isWhitespace(line.charAt(digits)))) {
                throw error(file, e.getKey(), "expected ID<TAB>TEXT");
            }
            String text = line.substring(digits).replaceFirst("^[ \\t]+", "");
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\\') {
                    char next = i + 1 < text.length() ? text.charAt(++i) : ' ';
                    if (next == 'n') {
                        s.append('\n');
                    } else if (next == '\\') {
                        s.append('\\');
                    } else {
                        throw error(file, e.getKey(), "only \\n and \\\\ are escapes");
                    }
                } else {
                    s.append(c);
                }
            }
            if (strings.put(Integer.parseInt(line.substring(0, digits)), s.toString()) != null) {
                throw error(file, e.getKey(), "id given twice");
            }
        }
        List<String> result = new ArrayList<>();
        int count = strings.isEmpty() ? 0 : strings.lastKey() + 1;
        for (int id = 0; id < count; id++) {
            result.add(strings.getOrDefault(id, ""));
        }
        return result;
    }

    static List<Integer> readSounds(Path file) throws IOException {
        TreeMap<Integer, Integer> sounds = new TreeMap<>();
        for (Map.Entry<Integer, String> e : lines(file)) {
            String[] t = e.getValue().trim().split("\\s+");
            if (t.length < 2 || !t[0].matches("\\d+") || !t[1].matches("\\d+")) {
                throw error(file, e.getKey(), "expected SOUND MILLISECONDS");
            }
            sounds.put(Integer.parseInt(t[0]), Integer.parseInt(t[1]));
        }
        if (!sounds.isEmpty() && sounds.lastKey() != sounds.size() - 1) {
            throw error(file, 0, "sounds must be numbered 0, 1, 2... without gaps");
        }
        return new ArrayList<>(sounds.values());
    }

    /** A one-colour palette PNG. */
    static void writePng(Path file, int width, int height, int rgb) throws IOException {
        byte[] r = {(byte) (rgb >> 16)};
        byte[] g = {(byte) (rgb >> 8)};
        byte[] b = {(byte) rgb};
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY,
                new IndexColorModel(1, 1, r, g, b));
        if (!ImageIO.write(image, "png", file.toFile())) {
            throw new IOException("no PNG writer");
        }
    }

    /** Silent PCM WAV: 8000 Hz, 8 bit, mono. */
    static byte[] silentWav(int ms) throws IOException {
        int samples = (8000 * ms / 1000 + 1) / 2 * 2; // RIFF chunks have even sizes
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1)); // PCM
        out.writeShort(Short.reverseBytes((short) 1)); // mono
        out.writeInt(Integer.reverseBytes(8000));      // sample rate
        out.writeInt(Integer.reverseBytes(8000));      // bytes per second
        out.writeShort(Short.reverseBytes((short) 1)); // block align
        out.writeShort(Short.reverseBytes((short) 8)); // bits per sample
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            out.writeByte(0x80); // silence in unsigned 8-bit PCM
        }
        return bytes.toByteArray();
    }
}
