/*
 * Stand-in for the files on the app's CDN (assets.example) and font host (fonts.example): makes
 * the small covers, comic pages (jpgs, their info JSON and last-page layer), EPUB (reflowable,
 * and fixed-layout file by file), wallpaper, banners and the font zip of the catalogue when
 * the server starts, so that only their description is kept in stubs/server/data.
 */
package stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Builds every served file in memory and writes it under one directory: jpgs drawn with AWT, EPUBs
 * and the font zip built with ZipOutputStream, and JSON taken from Catalogue. makeAll picks the
 * builder for each name that Catalogue.files lists by its ending or prefix, and each file is
 * written into a path that mirrors the host's URL path.
 */
@SuppressWarnings("unchecked")
public final class MediaMaker {
    /** The font zip's path on fonts.example, as DownloadFont names it. */
    public static final String FONT_ZIP = "Fonts/epub_gothic_20130802.zip";

    private MediaMaker() {
    }

    /** Writes every file of the catalogue under dir, laid out as the URL paths of the hosts. */
    public static void makeAll(Catalogue cat, File dir) throws IOException {
        // Headless mode lets the BufferedImage drawing in jpg run with no display.
        System.setProperty("java.awt.headless", "true");
        for (Map<String, Object> w : cat.works) {
            String token = Catalogue.str(w, "work_id_token");
            Color color = Color.decode(Catalogue.str(w, "color"));
            write(new File(dir, "assets/works/" + token + "/image.jpg"), jpg(120, 170, color, Catalogue.str(w, "title")));
            write(new File(dir, "assets/works/" + token + "/landscape.jpg"), jpg(360, 161, color, Catalogue.str(w, "title")));
        }
        for (Map<String, Object> c : cat.contents) {
            String cid = Catalogue.str(c, "content_id");
            Map<String, Object> w = cat.work(Catalogue.str(c, "work_id_token"));
            Color color = Color.decode(Catalogue.str(w, "color"));
            String title = Catalogue.str(c, "name");
            write(new File(dir, "assets/covers/" + cid + ".jpg"), jpg(120, 170, color, title));
            File cdir = new File(dir, "assets/contents/" + cid);
            for (String name : cat.files(c)) {
                byte[] body;
                if (name.endsWith("info_1_0_0.json")) {
                    body = Catalogue.infoJson(c).getBytes(StandardCharsets.UTF_8);
                } else if (name.endsWith("_layer.json")) {
                    body = cat.layerJson(c).getBytes(StandardCharsets.UTF_8);
                } else if (name.endsWith(".epub.enc")) {
                    body = epub(c, Catalogue.str(w, "title"), (List<Map<String, Object>>) w.get("authors"));
                } else if (name.startsWith("META-INF/") || name.startsWith("OEBPS/")) {
                    body = fixedLayout(c, name, color, title);
                } else if (Catalogue.str(c, "format").equals("wallpaper")) {
                    body = jpg(240, 400, color, title);
                } else {
                    // Reads the three characters after cid and one separator as the page number,
                    // so a name must carry it there. A name containing "_large" gets a 300×420
                    // image, any other 200×280, and even pages are drawn darker.
                    int page = Integer.parseInt(name.substring(cid.length() + 1, cid.length() + 4));
                    int scale = name.contains("_large") ? 3 : 2;
                    body = jpg(100 * scale, 140 * scale, page % 2 == 0 ? color.darker() : color, title + " p." + page);
                }
                write(new File(cdir, name), body);
            }
        }
        write(new File(dir, "assets/top/banner1.jpg"), jpg(360, 161, new Color(0xe89ab0), "Sakura Diary"));
        write(new File(dir, "assets/top/banner2.jpg"), jpg(360, 161, new Color(0x6a9fd4), "River Notes"));
        write(new File(dir, "fonts/" + FONT_ZIP), fontZip());
    }

    private static void write(File f, byte[] b) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }

    /** A jpg of the given size in one colour with a title on it. */
    public static byte[] jpg(int w, int h, Color color, String text) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(4, h / 2 - 14, w - 8, 24);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        g.drawString(text, 8, h / 2 + 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** An EPUB 3 book (with an NCX too) of one chapter holding the description. */
    public static byte[] epub(Map<String, Object> c, String title, List<Map<String, Object>> authors) throws IOException {
        String cid = Catalogue.str(c, "content_id");
        String author = authors.isEmpty() ? "" : Catalogue.str(authors.get(0), "name");
        String text = Catalogue.str(c, "description");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry m = new ZipEntry("mimetype");
            // A STORED entry needs its size and CRC set before it is written, and EPUB readers
            // expect this uncompressed mimetype as the first entry.
            m.setMethod(ZipEntry.STORED);
            m.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            m.setCrc(crc.getValue());
            zip.putNextEntry(m);
            zip.write(mime);
            zip.closeEntry();
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                    + "  <rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
                    + "</container>\n");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\">\n"
                    + "  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
                    + "    <dc:identifier id=\"bookid\">urn:content:" + cid + "</dc:identifier>\n"
                    + "    <dc:title>" + title + "</dc:title>\n"
                    + "    <dc:creator>" + author + "</dc:creator>\n"
                    + "    <dc:language>en</dc:language>\n"
                    + "    <meta property=\"dcterms:modified\">2026-03-01T00:00:00Z</meta>\n"
                    + "  </metadata>\n"
                    + "  <manifest>\n"
                    + "    <item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>\n"
                    + "    <item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n"
                    + "    <item id=\"ch1\" href=\"chapter1.xhtml\" media-type=\"application/xhtml+xml\"/>\n"
                    + "  </manifest>\n"
                    + "  <spine toc=\"ncx\"><itemref idref=\"ch1\"/></spine>\n"
                    + "</package>\n");
            put(zip, "OEBPS/nav.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\">\n"
                    + "<head><title>" + title + "</title></head>\n"
                    + "<body><nav epub:type=\"toc\"><ol><li><a href=\"chapter1.xhtml\">Chapter 1</a></li></ol></nav></body>\n"
                    + "</html>\n");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n"
                    + "  <head><meta name=\"dtb:uid\" content=\"urn:content:" + cid + "\"/></head>\n"
                    + "  <docTitle><text>" + title + "</text></docTitle>\n"
                    + "  <navMap><navPoint id=\"ch1\" playOrder=\"1\"><navLabel><text>Chapter 1</text></navLabel>"
                    + "<content src=\"chapter1.xhtml\"/></navPoint></navMap>\n"
                    + "</ncx>\n");
            put(zip, "OEBPS/chapter1.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
                    + "<head><title>Chapter 1</title></head>\n"
                    + "<body><h1>Chapter 1</h1><p>" + text + "</p></body>\n"
                    + "</html>\n");
        }
        return out.toByteArray();
    }

    /**
     * A file of a fixed-layout EPUB read file by file (Catalogue.files): its container, its package document
     * (pre-paginated, right to left, one page per spread, a page per spine item), a page (an XHTML page holding its
     * image) or a page's image (a plain jpg).
     */
    public static byte[] fixedLayout(Map<String, Object> c, String name, Color color, String title) throws IOException {
        if (name.endsWith(".jpg.enc")) {
            // Every digit in the name is joined into one number, so digits anywhere else in the
            // name would change the page drawn.
            int page = Integer.parseInt(name.replaceAll("\\D", ""));
            return jpg(300, 420, page % 2 == 0 ? color.darker() : color, title + " p." + page);
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        if (name.equals(Catalogue.CONTAINER_XML)) {
            xml += "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                    + "  <rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n"
                    + "</container>\n";
        } else if (name.equals(Catalogue.PACKAGE_OPF)) {
            StringBuilder items = new StringBuilder();
            StringBuilder spine = new StringBuilder();
            for (int p = 1; p <= Catalogue.num(c, "pages"); p++) {
                String n = String.format("p%03d", p);
                items.append("    <item id=\"").append(n).append("\" href=\"").append(n)
                        .append(".xhtml\" media-type=\"application/xhtml+xml\"/>\n")
                        .append("    <item id=\"i").append(n).append("\" href=\"images/").append(n)
                        .append(".jpg\" media-type=\"image/jpeg\"/>\n");
                spine.append("<itemref idref=\"").append(n).append("\"/>");
            }
            xml += "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"bookid\">\n"
                    + "  <metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
                    + "    <dc:identifier id=\"bookid\">urn:content:" + Catalogue.str(c, "content_id") + "</dc:identifier>\n"
                    + "    <dc:title>" + title + "</dc:title>\n"
                    + "    <dc:language>ja</dc:language>\n"
                    + "    <meta property=\"rendition:layout\">pre-paginated</meta>\n"
                    + "    <meta property=\"rendition:spread\">none</meta>\n"
                    + "  </metadata>\n"
                    + "  <manifest>\n" + items + "  </manifest>\n"
                    + "  <spine page-progression-direction=\"rtl\">" + spine + "</spine>\n"
                    + "</package>\n";
        } else {
            String n = name.substring("OEBPS/".length(), name.indexOf(".xhtml"));
            xml += "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n"
                    + "<head><title>" + n + "</title><meta name=\"viewport\" content=\"width=300, height=420\"/></head>\n"
                    + "<body><img src=\"images/" + n + ".jpg\" alt=\"\"/></body>\n"
                    + "</html>\n";
        }
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    /**
     * The font zip: the two font files DownloadFont unpacks (entries ending in "otf"), each a copy of a font that this
     * machine has (the smallest TrueType font under /usr/share/fonts), or empty when it has none.
     */
    public static byte[] fontZip() throws IOException {
        byte[] font = new byte[0];
        File best = null;
        File root = new File("/usr/share/fonts");
        if (root.isDirectory()) {
            try (java.util.stream.Stream<java.nio.file.Path> s = Files.walk(root.toPath())) {
                for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) s::iterator) {
                    File f = p.toFile();
                    if (f.isFile() && (f.getName().endsWith(".ttf") || f.getName().endsWith(".otf"))
                            && (best == null || f.length() < best.length())) {
                        best = f;
                    }
                }
            }
        }
        if (best != null) {
            font = Files.readAllBytes(best.toPath());
        }
        // DownloadFont accepts the zip only at its expected size, so a stored entry that it does
        // not unpack (its name does not end in "otf") fills the zip up to that size.
        byte[] unpadded = fontZip(font, 0);
        // The unpadded zip already holds an empty padding entry, so a STORED padding of n bytes
        // grows it by exactly n. For example, 300000 bytes unpadded gives 4795333 bytes of padding
        // and exactly FONT_ZIP_SIZE in all. A zip already larger than FONT_ZIP_SIZE gets no
        // padding.
        return fontZip(font, Math.max(0, FONT_ZIP_SIZE - unpadded.length));
    }

    /** The size DownloadFont expects of the font zip (its TYPE.ALL). */
    public static final int FONT_ZIP_SIZE = 5095333;

    private static byte[] fontZip(byte[] font, int padding) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (String name : new String[]{"libOTFShinGo.otf", "libOTFRyumin.otf"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(font);
                zip.closeEntry();
            }
            byte[] fill = new byte[padding];
            ZipEntry pad = new ZipEntry("padding");
            pad.setMethod(ZipEntry.STORED);
            pad.setSize(fill.length);
            CRC32 crc = new CRC32();
            crc.update(fill);
            pad.setCrc(crc.getValue());
            zip.putNextEntry(pad);
            zip.write(fill);
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
