import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the resource files from the readable sources in src/main/res (JDK only, run as a single
 * source file): java src/build/ResGen.java srcDir outDir.
 * Writes the packs r<N> (resource id = N << 16 | entry) and the English strings l0_0. Container:
 * u32 file size, u32 count, count x u32 absolute offsets, then the blocks; the tables are dense
 * and unused entries are zero-length.
 * Sources: blocks.txt (raw blocks by kind), sprites.txt (sprite records with placeholder PNGs),
 * softkeys.txt, flow.txt (syntax at its top), strings*.txt (id TAB text).
 */
public class ResGen
{
	/** Pack of the generated placeholder PNGs; no code loads from it directly. */
	static final int IMAGE_PACK = 9;
	/** An empty Standard MIDI File: header chunk, one track holding only end-of-track. */
	static final byte[] EMPTY_MIDI = hex("4D546864000000060000000100604D54726B0000000400FF2F00");

	static File src;
	static Map<Integer, TreeMap<Integer, byte[]>> packs = new TreeMap<>();
	/** Placeholder PNG entry in IMAGE_PACK by look, so equal images are stored once. */
	static Map<String, Integer> images = new HashMap<>();

	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		src = new File(args[0]);
		File out = new File(args[1]);
		out.mkdirs();
		for (String[] t : lines("blocks.txt"))
		{
			block(t);
		}
		for (String[] t : lines("sprites.txt"))
		{
			sprite(t);
		}
		for (Map.Entry<Integer, TreeMap<Integer, byte[]>> pack : packs.entrySet())
		{
			TreeMap<Integer, byte[]> entries = pack.getValue();
			byte[][] table = new byte[entries.lastKey() + 1][];
			for (Map.Entry<Integer, byte[]> e : entries.entrySet())
			{
				table[e.getKey()] = e.getValue();
			}
			write(new File(out, "r" + pack.getKey()), table);
		}
		write(new File(out, "l0_0"), strings());
	}

	/** One line of blocks.txt: id kind [argument]. */
	static void block(String[] t) throws Exception
	{
		int id = Integer.decode(t[0]);
		switch (t[1])
		{
		case "flow": put(id, flow(t[2])); break;
		case "trig": put(id, trig()); break;
		case "png": int[] s = size(t[2]); put(id, png(s[0], s[1], color(id, 0), 'f')); break;
		// line height 0 (use the Font's), 0 glyphs: TextFont draws everything with the system font
		case "font": put(id, new byte[4]); break;
		case "midi": put(id, EMPTY_MIDI); break;
		case "softkeys": put(id, softkeys(t[2])); break;
		case "empty": put(id, new byte[0]); break;
		default: throw new IOException("unknown block kind " + t[1]);
		}
	}

	/**
	 * One line of sprites.txt: id WxH pivot frames ms [look=...]. The record is s16 N, then per
	 * frame s16 image pack, image entry, x, y, w, h, duration; x, y is the top-left
	 * corner relative to the draw point: 0, 0 for pivot tl, -w/2, -h/2 for pivot c. A look letter
	 * per frame: f filled rectangle (default), o outline only, d the frame's digit.
	 */
	static void sprite(String[] t) throws Exception
	{
		int id = Integer.decode(t[0]);
		int[] s = size(t[1]);
		boolean centre = t[2].equals("c");
		int frames = Integer.parseInt(t[3]);
		int ms = Integer.parseInt(t[4]);
		String look = t.length > 5 ? t[5].substring(5) : "";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeShort(frames);
		for (int f = 0; f < frames; f++)
		{
			char kind = f < look.length() ? look.charAt(f) : 'f';
			int c = color(id, kind == 'd' ? 0 : f);
			String key = s[0] + "x" + s[1] + "/" + c + "/" + kind + (kind == 'd' ? f : 0);
			Integer entry = images.get(key);
			if (entry == null)
			{
				entry = packs.containsKey(IMAGE_PACK) ? packs.get(IMAGE_PACK).lastKey() + 1 : 0;
				images.put(key, entry);
				put(IMAGE_PACK << 16 | entry, png(s[0], s[1], c, kind == 'd' ? (char) ('0' + f) : kind));
			}
			o.writeShort(IMAGE_PACK);
			o.writeShort(entry);
			o.writeShort(centre ? -(s[0] / 2) : 0);
			o.writeShort(centre ? -(s[1] / 2) : 0);
			o.writeShort(s[0]);
			o.writeShort(s[1]);
			o.writeShort(ms);
		}
		put(id, bytes.toByteArray());
	}

	/** A mid-bright colour from the sprite id (and frame), so that sprites can be told apart. */
	static int color(int id, int frame)
	{
		int h = (id + frame * 7919) * 0x9E3779B1;
		h ^= h >>> 15;
		return (80 + (h >>> 24 & 0x7F)) << 16 | (80 + (h >>> 16 & 0x7F)) << 8 | (80 + (h >>> 8 & 0x7F));
	}

	/** look: 'f' filled with a darker 1-px border, 'o' border only, '0'..'9' filled, with that digit. */
	static byte[] png(int w, int h, int rgb, char look) throws IOException
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		Color c = new Color(rgb);
		if (look != 'o')
		{
			g.setColor(c);
			g.fillRect(0, 0, w, h);
			c = c.darker();
		}
		g.setColor(c);
		if (look < '0' || look > '9')
		{
			g.drawRect(0, 0, w - 1, h - 1);
		}
		else
		{
			// seven segments a..g (top, upper right, lower right, bottom, lower left, upper left,
			// middle) between 1-px margins
			int[] masks = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
			int m = masks[look - '0'];
			int l = 1, r = w - 2, top = 1, mid = (h - 1) / 2, b = h - 2;
			g.setColor(Color.BLACK);
			if ((m & 1) != 0) g.fillRect(l, top, r - l + 1, 1);
			if ((m & 2) != 0) g.fillRect(r, top, 1, mid - top + 1);
			if ((m & 4) != 0) g.fillRect(r, mid, 1, b - mid + 1);
			if ((m & 8) != 0) g.fillRect(l, b, r - l + 1, 1);
			if ((m & 16) != 0) g.fillRect(l, mid, 1, b - mid + 1);
			if ((m & 32) != 0) g.fillRect(l, top, 1, mid - top + 1);
			if ((m & 64) != 0) g.fillRect(l, mid, r - l + 1, 1);
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	/**
	 * Quarter-wave tables (GameData.loadTables): s16 sine[64], cosine[64], atan[64], 1024 = 1.0,
	 * 256 steps per turn; atan[i] = tan of angle i, rising, capped at 32767.
	 */
	static byte[] trig() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		for (int table = 0; table < 3; table++)
		{
			for (int i = 0; i < 64; i++)
			{
				double a = 2 * Math.PI * i / 256;
				double v = table == 0 ? Math.sin(a) : table == 1 ? Math.cos(a) : Math.tan(a);
				o.writeShort((int) Math.min(32767, Math.round(1024 * v)));
			}
		}
		return bytes.toByteArray();
	}

	/** softkeys.txt lines: itemId labelStringId mode; record s8 count, {s8, s32, s32 -1, s8}. */
	static byte[] softkeys(String file) throws IOException
	{
		List<String[]> items = lines(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeByte(items.size());
		for (String[] t : items)
		{
			o.writeByte(Integer.parseInt(t[0]));
			o.writeInt(Integer.parseInt(t[1]));
			o.writeInt(-1);
			o.writeByte(Integer.parseInt(t[2]));
		}
		return bytes.toByteArray();
	}

	/** A flow tile while its item lines are read. */
	static class Tile
	{
		int layout, align, mode = 3, header = -1, headerPos, leftItem = -1, leftCmd = 255, rightItem = -1, rightCmd = 255, count;
		ByteArrayOutputStream items = new ByteArrayOutputStream();
	}

	/**
	 * Compiles flow.txt (syntax at its top). Bytes: u8 command count, s16 cell per command, u8 0,
	 * u8 tile/link/pair counts, u8 type per cell, u16 offset per cell, u8 first cell, the records.
	 */
	static byte[] flow(String file) throws IOException
	{
		TreeMap<Integer, Integer> commands = new TreeMap<>();
		Map<Integer, Tile> tiles = new HashMap<>();
		Map<Integer, byte[]> records = new HashMap<>();
		int first = 0, tileCount = 0, linkCount = 0, pairCount = 0;
		int[] types = new int[256];
		Arrays.fill(types, -1);
		Tile tile = null;
		for (String[] t : lines(file))
		{
			switch (t[0])
			{
			case "first": first = Integer.parseInt(t[1]); break;
			case "shape":
				tileCount = Integer.parseInt(t[1]);
				linkCount = Integer.parseInt(t[2]);
				pairCount = Integer.parseInt(t[3]);
				break;
			case "cmd": commands.put(Integer.parseInt(t[1]), Integer.parseInt(t[2])); break;
			case "tile":
			{
				int id = cell(t, 0, tileCount);
				tile = new Tile();
				tiles.put(id, tile);
				for (int i = 2; i < t.length; i += 2)
				{
					switch (t[i])
					{
					case "type": types[id] = Integer.parseInt(t[i + 1]); break;
					case "layout": tile.layout = Integer.parseInt(t[i + 1]); break;
					case "align": tile.align = Integer.parseInt(t[i + 1]); break;
					case "mode": tile.mode = Integer.parseInt(t[i + 1]); break;
					case "header": tile.header = Integer.parseInt(t[i + 1]); break;
					case "headerpos": tile.headerPos = Integer.parseInt(t[i + 1]); break;
					case "left": tile.leftItem = Integer.parseInt(t[i + 1]); tile.leftCmd = command(t[i + 2]); i++; break;
					case "right": tile.rightItem = Integer.parseInt(t[i + 1]); tile.rightCmd = command(t[i + 2]); i++; break;
					default: throw new IOException("flow: unknown tile field " + t[i]);
					}
				}
				break;
			}
			case "action":
			case "option":
			case "text":
			{
				// the optional trailing "media id:kind,..." fills the item's media slots in order
				List<String> words = new ArrayList<>(Arrays.asList(t));
				List<int[]> media = new ArrayList<>();
				int at = words.indexOf("media");
				if (at >= 0)
				{
					for (String m : words.get(at + 1).split(","))
					{
						String[] p = m.split(":");
						media.add(new int[]{Integer.decode(p[0]), Integer.parseInt(p[1])});
					}
					words = words.subList(0, at);
				}
				DataOutputStream o = new DataOutputStream(tile.items);
				int label = Integer.parseInt(words.get(1));
				if (t[0].equals("action"))
				{
					o.writeByte(0);
					o.writeInt(label);
					media(o, media, 0, 3);
					o.writeByte(command(words.get(2)));
				}
				else if (t[0].equals("option"))
				{
					int m = words.size() - 3;
					o.writeByte(1);
					o.writeInt(label);
					media(o, media, 0, 4);
					o.writeByte(m);
					for (int i = 0; i < m; i++)
					{
						o.writeInt(Integer.parseInt(words.get(3 + i)));
					}
					media(o, media, 4, 4 + m);
					o.writeByte(command(words.get(2)));
				}
				else
				{
					o.writeByte(4);
					o.writeInt(label);
					media(o, media, 0, 1);
				}
				int slots = t[0].equals("action") ? 3 : t[0].equals("text") ? 1 : words.size() + 1;
				if (media.size() > slots)
				{
					throw new IOException("flow: too many media in " + String.join(" ", t));
				}
				tile.count++;
				break;
			}
			case "link":
			{
				int id = cell(t, tileCount, tileCount + linkCount);
				types[id] = Integer.parseInt(t[3]);
				byte[] r = new byte[t.length - 3];
				r[0] = (byte) (t.length - 4);
				for (int i = 4; i < t.length; i++)
				{
					r[i - 3] = (byte) command(t[i]);
				}
				records.put(id, r);
				break;
			}
			case "pair":
			{
				int id = cell(t, tileCount + linkCount, tileCount + linkCount + pairCount);
				types[id] = Integer.parseInt(t[3]);
				records.put(id, new byte[]{(byte) command(t[4]), (byte) command(t[5])});
				break;
			}
			default: throw new IOException("flow: unknown statement " + t[0]);
			}
		}
		// unlisted cells: empty tile, link with no commands, pair "- -"
		int cells = tileCount + linkCount + pairCount;
		for (int c = 0; c < cells; c++)
		{
			if (c < tileCount)
			{
				Tile k = tiles.containsKey(c) ? tiles.get(c) : new Tile();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream o = new DataOutputStream(bytes);
				o.writeByte(k.count);
				o.writeByte(k.layout);
				o.writeByte(k.align);
				o.writeByte(k.mode);
				o.writeInt(k.header);
				media(o, new ArrayList<>(), 0, 1);
				o.writeByte(k.headerPos);
				o.writeByte(k.leftItem);
				o.writeByte(k.leftCmd);
				o.writeByte(k.rightItem);
				o.writeByte(k.rightCmd);
				k.items.writeTo(o);
				records.put(c, bytes.toByteArray());
			}
			else if (!records.containsKey(c))
			{
				records.put(c, c < tileCount + linkCount ? new byte[1] : new byte[]{-1, -1});
			}
		}
		int commandCount = commands.isEmpty() ? 0 : commands.lastKey() + 1;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(bytes);
		o.writeByte(commandCount);
		for (int c = 0; c < commandCount; c++)
		{
			o.writeShort(commands.containsKey(c) ? commands.get(c) : -1);
		}
		o.writeByte(0);
		o.writeByte(tileCount);
		o.writeByte(linkCount);
		o.writeByte(pairCount);
		for (int c = 0; c < cells; c++)
		{
			o.writeByte(types[c]);
		}
		int offset = o.size() + 2 * cells + 1;
		for (int c = 0; c < cells; c++)
		{
			o.writeShort(offset);
			offset += records.get(c).length;
		}
		o.writeByte(first);
		for (int c = 0; c < cells; c++)
		{
			o.write(records.get(c));
		}
		if (offset >= 0x8000 || commandCount > 255 || cells > 255 || pairCount > tileCount)
		{
			throw new IOException("flow: too large or more pairs than tiles");
		}
		return bytes.toByteArray();
	}

	/** Cell id of a tile/link/pair line, checked against the range [from, to) of its kind. */
	static int cell(String[] t, int from, int to) throws IOException
	{
		int id = Integer.parseInt(t[1]);
		if (id < from || id >= to)
		{
			throw new IOException("flow: cell " + id + " is not a " + t[0]);
		}
		return id;
	}

	/** A command id, or "-" for none (0xFF). */
	static int command(String s)
	{
		return s.equals("-") ? 255 : Integer.parseInt(s);
	}

	/** Media slots from..to-1: s32 id + s8 kind, the given entries or none (FF FF FF FF FF). */
	static void media(DataOutputStream o, List<int[]> media, int from, int to) throws IOException
	{
		for (int i = from; i < to; i++)
		{
			o.writeInt(i < media.size() ? media.get(i)[0] : -1);
			o.writeByte(i < media.size() ? media.get(i)[1] : -1);
		}
	}

	/**
	 * Every strings*.txt: id TAB text, # comment lines; a literal \n stays two characters. Dense
	 * from 0, one writeUTF string per block, "#id" for ids without text.
	 */
	static byte[][] strings() throws IOException
	{
		TreeMap<Integer, String> texts = new TreeMap<>();
		File[] files = src.listFiles((d, n) -> n.startsWith("strings") && n.endsWith(".txt"));
		Arrays.sort(files);
		for (File f : files)
		{
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			{
				if (line.trim().isEmpty() || line.startsWith("#"))
				{
					continue;
				}
				int tab = line.indexOf('\t');
				int id = Integer.parseInt(line.substring(0, tab).trim());
				if (texts.put(id, line.substring(tab + 1)) != null)
				{
					throw new IOException("duplicate string id " + id + " in " + f.getName());
				}
			}
		}
		byte[][] table = new byte[texts.lastKey() + 1][];
		for (int id = 0; id < table.length; id++)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new DataOutputStream(bytes).writeUTF(texts.containsKey(id) ? texts.get(id) : "#" + id);
			table[id] = bytes.toByteArray();
		}
		return table;
	}

	static void put(int id, byte[] data) throws IOException
	{
		TreeMap<Integer, byte[]> pack = packs.computeIfAbsent(id >>> 16, k -> new TreeMap<>());
		if (pack.put(id & 0xFFFF, data) != null)
		{
			throw new IOException("duplicate resource id 0x" + Integer.toHexString(id));
		}
	}

	/** Container: u32 total size, u32 count, count x u32 absolute offsets; null = zero-length. */
	static void write(File file, byte[][] table) throws IOException
	{
		int size = 8 + 4 * table.length;
		for (byte[] b : table)
		{
			size += b == null ? 0 : b.length;
		}
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(file)))
		{
			o.writeInt(size);
			o.writeInt(table.length);
			int offset = 8 + 4 * table.length;
			for (byte[] b : table)
			{
				o.writeInt(offset);
				offset += b == null ? 0 : b.length;
			}
			for (byte[] b : table)
			{
				if (b != null)
				{
					o.write(b);
				}
			}
		}
	}

	/** The lines of a source file split at blanks, without # comments and blank lines. */
	static List<String[]> lines(String name) throws IOException
	{
		List<String[]> result = new ArrayList<>();
		for (String line : Files.readAllLines(new File(src, name).toPath(), StandardCharsets.UTF_8))
		{
			int hash = line.indexOf('#');
			line = (hash >= 0 ? line.substring(0, hash) : line).trim();
			if (!line.isEmpty())
			{
				result.add(line.split("\\s+"));
			}
		}
		return result;
	}

	static int[] size(String s)
	{
		String[] p = s.split("x");
		return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])};
	}

	static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
