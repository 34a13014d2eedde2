import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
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
        build(Path.of(args[0]), Path.of(args[1]));
    }

    static void build(Path src, Path out) throws IOException {
        Map<String, String> settings = readSettings(src.resolve("pack.txt"));
        List<Font> fonts = readFonts(src.resolve("fonts.txt"));
        Map<String, Integer> colours = new LinkedHashMap<>();
        List<Frame> frames = readFrames(src.resolve("frames.txt"), colours);
        List<String> strings = readStrings(src.resolve("strings.txt"));
        List<Integer> sounds = readSounds(src.resolve("sounds.txt"));

        Files.createDirectories(out);
        int resource = 0;

        // One image per colour, as large as its largest frame.
        Map<String, int[]> imageSizes = new HashMap<>();
        for (Frame f : frames) {
            int[] size = imageSizes.computeIfAbsent(f.colour(), k -> new int[2]);
            size[0] = Math.max(size[0], f.width());
            size[1] = Math.max(size[1], f.height());
        }
        List<String> imageNames = new ArrayList<>(colours.keySet());
        for (int i = 0; i < imageNames.size(); i++) {
            int[] size = imageSizes.get(imageNames.get(i));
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
        int perBlock = Integer.parseInt(settings.get("strings-per-block"));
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
            data.writeUTF(packed.toString());
            data.writeUTF(lengths.toString());
            Files.write(out.resolve(String.valueOf(resource++)), bytes.toByteArray());
            blockSizes.add(block.size());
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
        index.writeByte(Boolean.parseBoolean(settings.get("wrap-every-char")) ? 1 : 0);
        index.writeInt(Integer.parseInt(settings.get("cache-limit")));
        index.writeShort(refs.length);
        for (short ref : refs) {
            index.writeShort(ref);
        }
        index.writeShort(imageNames.size());
        for (int i = 0; i < imageNames.size(); i++) {
            index.writeShort(i); // images are resources 0, 1, ...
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
    }

    /** Non-blank lines that do not start with '#'. */
    static List<String> lines(Path file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                result.add(line);
            }
        }
        return result;
    }

    static Map<String, String> readSettings(Path file) throws IOException {
        Map<String, String> settings = new HashMap<>();
        for (String line : lines(file)) {
            String[] t = line.split("\\s+");
            settings.put(t[0], t[1]);
        }
        return settings;
    }

    static List<Font> readFonts(Path file) throws IOException {
        Map<String, Integer> faces = Map.of("system", 0);
        Map<String, Integer> styles = Map.of("plain", 0, "bold", 1);
        Map<String, Integer> sizes = Map.of("small", 8, "large", 16);
        TreeMap<Integer, Font> fonts = new TreeMap<>();
        for (String line : lines(file)) {
            String[] t = line.split("\\s+");
            fonts.put(Integer.parseInt(t[0]), new Font(faces.get(t[1]), styles.get(t[2]),
                    sizes.get(t[3]), Integer.parseInt(t[4]), Integer.parseInt(t[5])));
        }
        return new ArrayList<>(fonts.values());
    }

    static List<Frame> readFrames(Path file, Map<String, Integer> colours) throws IOException {
        TreeMap<Integer, Frame> frames = new TreeMap<>();
        for (String line : lines(file)) {
            String[] t = line.split("\\s+");
            if (t[0].equals("colour")) {
                colours.put(t[1], Integer.parseInt(t[2], 16));
                continue;
            }
            String[] ids = t[0].split("-");
            int first = Integer.parseInt(ids[0]);
            int last = Integer.parseInt(ids[ids.length - 1]);
            String[] size = t[1].split("x");
            int width = Integer.parseInt(size[0]);
            int height = Integer.parseInt(size[1]);
            String[] insets = {"0"};
            if (t.length >= 5 && t[3].equals("inset")) {
                insets = t[4].split(",");
            }
            for (int id = first; id <= last; id++) {
                int inset = Integer.parseInt(insets[insets.length == 1 ? 0 : id - first]);
                frames.put(id, new Frame(width, height, t[2], inset));
            }
        }
        return new ArrayList<>(frames.values());
    }

    static List<String> readStrings(Path file) throws IOException {
        TreeMap<Integer, String> strings = new TreeMap<>();
        for (String line : lines(file)) {
            String[] t = line.split("\t", 2);
            strings.put(Integer.parseInt(t[0]), t[1].replace("\\n", "\n"));
        }
        List<String> result = new ArrayList<>();
        for (int id = 0; id <= strings.lastKey(); id++) {
            result.add(strings.getOrDefault(id, ""));
        }
        return result;
    }

    static List<Integer> readSounds(Path file) throws IOException {
        TreeMap<Integer, Integer> sounds = new TreeMap<>();
        for (String line : lines(file)) {
            String[] t = line.split("\\s+");
            sounds.put(Integer.parseInt(t[0]), Integer.parseInt(t[1]));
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
        ImageIO.write(image, "png", file.toFile());
    }

    /** Silent PCM WAV: 8000 Hz, 8 bit, mono. */
    static byte[] silentWav(int ms) throws IOException {
        int samples = 8 * ms; // 8000 Hz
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
