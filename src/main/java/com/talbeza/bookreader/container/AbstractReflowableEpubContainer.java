/*
 * Reads an EPUB container: on first need it parses META-INF/container.xml with a namespace-aware
 * SAX parser into a cached list of rootfile entries, and each entry lazily builds its publication
 * through the shared EpubStreamOpener. Every publication lookup goes through createRootFileList,
 * so the list and the old-converter flag are only filled once one of them has run. asFileProvider
 * exposes the content files to the reader, rewriting XHTML stylesheet links when that flag is set
 * and deciding which files count as scrambled. Raw files are read with openContent, and sizes come
 * from the subclass's getContentSize.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.FileScrambleListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.welvimex.android.mars.core.FileProvider;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

/**
 * reflowable ePub専用のコンテナです。
 */
public abstract class AbstractReflowableEpubContainer implements OcfAbstractContainer, StreamOpener {
    // resources
    private final EpubStreamOpener mEpubStreamOpener;

    // 1つのepubコンテナには、複数のPublication（Rootfile）が存在する場合がある。
    // 個々のPublicationへアクセスするためのリスト。
    private List<RootFile> mRootFiles;

    // container.xml 中に旧変換スクリプトによるコメントがあれば true に、無ければ（新しい変換ツールで変換された）false となる
    private boolean mIsConvertedByOldVersion;

    private String mPreviewId; // the rootfile with id == this value will be shown
    private NonLinearSpineItemMode mNonLinearSpineItemMode;
    private PageProgressionDirection mPageProgressionDirection; // reading direction of the book

    // see a comment of setOpfCustomizer()
    private OpfCustomizer mOpfCustomizer;

    public AbstractReflowableEpubContainer() {
        // The opener receives this container and is shared by every publication that
        // createEpubPublication builds.
        mEpubStreamOpener = new EpubStreamOpener(this);
        // null means container.xml has not been parsed yet, which is what createRootFileList
        // checks before doing any work.
        mRootFiles = null;
        mIsConvertedByOldVersion = false;
        mNonLinearSpineItemMode = NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;
        mPageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;
        mOpfCustomizer = null;
    }

    @Nullable
    @Override
    public String getPreviewId() {
        return mPreviewId;
    }

    @Override
    public void setPreviewId(@Nullable String previewId) {
        mPreviewId = previewId;
    }

    @Override
    @NonNull
    public NonLinearSpineItemMode getNonLinearSpineItemMode() {
        return mNonLinearSpineItemMode;
    }

    @Override
    public void setNonLinearSpineItemMode(@NonNull NonLinearSpineItemMode nonLinearSpineItemMode) {
        mNonLinearSpineItemMode = nonLinearSpineItemMode;
    }

    @NonNull
    public PageProgressionDirection getDefaultPageProgressionDirection() {
        return mPageProgressionDirection;
    }

    public void setDefaultPageProgressionDirection(
            @NonNull PageProgressionDirection defaultPageProgressionDirection) {
        mPageProgressionDirection = defaultPageProgressionDirection;
    }

    /**
     * {@link OpfCustomizer}を設定します。
     */
    public void setOpfCustomizer(@Nullable OpfCustomizer opfCustomizer) {
        mOpfCustomizer = opfCustomizer;
        // Also forwarded to the shared opener, since publications are built through that opener
        // and not through this field.
        mEpubStreamOpener.setOpfCustomizer(opfCustomizer);
    }

    public @Nullable OpfCustomizer getOpfCustomizer() {
        return mOpfCustomizer;
    }

    @Override
    @NonNull
    public EpubPublication[] getPublications() {
        // Parses container.xml on the first call. Entries whose publication failed to load appear
        // as null in the returned array.
        createRootFileList();
        List<EpubPublication> epubPublications = new ArrayList<>(mRootFiles.size());
        for (RootFile entry : mRootFiles) {
            epubPublications.add(entry.getEpubPublication());
        }
        return epubPublications.toArray(new EpubPublication[epubPublications.size()]);
    }

    @Override
    @Nullable
    public EpubPublication getPublication() {
        // A preview id takes precedence: if no rootfile carries it, null is returned instead of
        // falling back to the first rootfile.
        if (mPreviewId != null) {
            return getPublication(mPreviewId);
        }

        createRootFileList();

        if (mRootFiles.isEmpty()) {
            return null;
        }

        // Without a preview id, the first rootfile in document order is used.
        return mRootFiles.get(0).getEpubPublication();
    }

    @Override
    @Nullable
    public EpubPublication getPublication(@NonNull String id) {
        // A null id is rejected with IllegalArgumentException despite the annotation.
        if (id == null) {
            throw new IllegalArgumentException();
        }

        createRootFileList();

        // The first match wins when several rootfiles share an id, and rootfiles without xml:id
        // never match.
        for (RootFile rootFile : mRootFiles) {
            if (id.equals(rootFile.id)) {
                return rootFile.getEpubPublication();
            }
        }
        return null;
    }

    @Override
    @NonNull
    public String[] getIdList() {
        createRootFileList();

        List<String> idList = new ArrayList<>();
        for (RootFile rootFile : mRootFiles) {
            // Rootfiles lacking xml:id are skipped, so this array can be shorter than the one from
            // getPublications().
            if (rootFile.id != null) {
                idList.add(rootFile.id);
            }
        }
        return idList.toArray(new String[0]);
    }

    @IntRange(from = -1)
    public int getRootFileIndex() {
        // Returns 0 without parsing when no preview id is set; otherwise the position of the first
        // rootfile with that id, or -1 when none matches. Example: ids [null, "b"] with preview id
        // "b" gives 1.
        if (mPreviewId == null) {
            return 0;
        }

        createRootFileList();

        for (RootFile rootFile : mRootFiles) {
            if (rootFile.id != null) {
                if (rootFile.id.equals(mPreviewId)) {
                    return mRootFiles.indexOf(rootFile);
                }
            }
        }

        return -1;
    }

    private EpubPublication createEpubPublication(String path) {
        try {
            // An IOException here makes the result null; RootFile does not cache a null, so the
            // next call tries to build the publication again.
            return new EpubPublicationImpl(mEpubStreamOpener, path);
        } catch (IOException e) {
            // rootfileのパスが相対パスでない場合は読めない出版物とする
            return null;
        }
    }

    //----- OCFコンテナとしてアクセスするためのメソッド -----

    @NonNull
    public FileProvider asFileProvider(@Nullable FileScrambleListener fileScrambleListener) {
        return new FileProvider() {
            @Override
            public long getContentSize(@NonNull String filePath) {
                return AbstractReflowableEpubContainer.this.getContentSize(filePath);
            }

            @Override
            @Nullable
            public InputStream getInputStream(@NonNull String filePath) throws IOException {
                try {
                    // FileNotFoundException below turns a missing file into a null result; other
                    // IOExceptions propagate to the caller.
                    InputStream is = mEpubStreamOpener.openContent(filePath);

                    // The flag is only set while createRootFileList parses container.xml, so XHTML
                    // read before any publication lookup is passed through unchanged. The suffix
                    // test is case-sensitive.
                    if (mIsConvertedByOldVersion && filePath.endsWith("xhtml")) {
                        // The following legacy XHTML handling (bug fix for improper usage of alternate stylesheet) is required
                        // only for contents converted by the old XHTML converter.

                        // If this XHTML contains rel="alternate stylesheet" type link only, change to rel="stylesheet"
                        String originalXhtml = convertInputStreamToString(is);
                        // The whole file is held in memory as text with line endings already
                        // normalised to \n, and it is re-encoded as UTF-8 below.
                        String convertedXhtml = originalXhtml;
                        // Example: a file whose only link is <link rel="alternate stylesheet" ...>
                        // has that first link rewritten to <link rel="stylesheet" ...>; a file
                        // that already has a plain stylesheet link is left alone.
                        if (hasOnlyAlternateStylesheet(originalXhtml)) {
                            convertedXhtml = originalXhtml.replaceFirst(ALTERNATE_REGEX, "<link rel=\"stylesheet\"");
                        }
                        is = new ByteArrayInputStream(convertedXhtml.getBytes("UTF-8"));
                    }
                    return is;
                } catch (FileNotFoundException e) {
                    return null;
                }
            }

            @Override
            public boolean isScrambled(@NonNull String filePath) {
                // Example of the default rule: "img/p01.JPEG" and "a.jpg" count as scrambled,
                // while "a.png" and "a.jpg.bak" do not. A listener, when given, replaces this rule
                // entirely.
                if (fileScrambleListener == null) {
                    // デフォルトの判定方法：
                    // "xxxx.jpg", "xxxx.jpeg"形式のファイルをスクランブルの対象とする
                    // 小文字だけでなく、"xxxx.JPG", "xxxx.Jpeg"なども対象とする。
                    return filePath.toLowerCase().matches("^.*\\.jpe?g$");
                } else {
                    return fileScrambleListener.onFileRead(filePath);
                }
            }
        };
    }

    /**
     * 引数inputStreamで与えられる{@link InputStream}の中身を文字列にして返します。
     *
     * @param inputStream 内容が払い出されるInputStream
     * @return inputStreamの内容
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {

        // Reads line by line, so \r\n and \r endings become \n, and a final newline is added even
        // if the file had none. The reader, and with it inputStream, is closed, and any failure to
        // close is ignored.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
                // 末尾改行は \n で行う
                sb.append("\n");
            }
        } finally {
            try {
                br.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }

    // Return true only when the XHTML contains alternate stylesheet but doesn't contain standard stylesheet
    private static boolean hasOnlyAlternateStylesheet(String content) {
        // Both patterns require rel to be the first attribute after <link, so a link written as
        // <link href="..." rel="stylesheet"> is seen by neither of them.
        return !STYLESHEET_PATTERN.matcher(content).find() && ALTERNATE_PATTERN.matcher(content).find();
    }

    public abstract long getContentSize(@NonNull String filePath);

    // ----- Legacy XHTML handling for contents converted by the old coverter -----

    private static final Pattern STYLESHEET_PATTERN = Pattern.compile("<link\\s+rel\\s*=\\s*\\\"\\s*stylesheet\\s*\\\"", Pattern.DOTALL);
    private static final Pattern ALTERNATE_PATTERN = Pattern.compile("<link\\s+rel\\s*=\\s*\\\"\\s*(alternate)\\s+stylesheet\\s*\\\"", Pattern.DOTALL);
    private static final String STYLESHEET_REGEX = "<link\\s+rel\\s*=\\s*\\\"\\s*stylesheet\\s*\\\"";
    private static final String ALTERNATE_REGEX = "<link\\s+rel\\s*=\\s*\\\"\\s*(alternate)\\s+stylesheet\\s*\\\"";

    private static boolean isConvertedByOldVersion(String commentText) {
        // The comment text excludes the <!-- and --> markers, so it must begin with a space, then
        // "Converter: release_", eight digits not starting with 0, a space and the rest on one
        // line, since . does not match line breaks.
        if (commentText.matches(" Converter: release_[1-9][0-9]{7} .*")) {
            // the 8 digits following " Converter: release_" are the conversion date
            String dateString = commentText.substring(20, 28);
            // The prefix " Converter: release_" is 20 characters long, so indexes 20 to 27 hold
            // exactly the eight digits, and the regex guarantees they parse.
            int date = Integer.parseInt(dateString);
            // Dates up to and including the cutoff count as old; later ones fall through to false.
            if (date <= 20121122) {
                //Converted by old coverter
                return true;
            }
        }
        return false;
    }

    public static final String CONTAINER_XMLNS = "urn:oasis:names:tc:opendocument:xmlns:container";

    private void createRootFileList() {
        // Parsing happens at most once: after a failure the partial or empty list stays in place
        // and is never retried.
        if (mRootFiles != null) {
            return;
        }

        mRootFiles = new ArrayList<RootFile>();
        DefaultHandler2 handler = new DefaultHandler2() {
            @Override
            public void comment(char[] ch, int start, int length) throws SAXException {
                super.comment(ch, start, length);

                String commentText = new String(ch, start, length);
                // Each comment overwrites the flag, so the last comment in container.xml decides
                // its value.
                mIsConvertedByOldVersion = isConvertedByOldVersion(commentText);
            }

            @Override
            public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                super.startElement(uri, localName, name, attributes);

                // Only rootfile elements in the OCF container namespace count; matching uses the
                // local name, so any namespace prefix works.
                if (uri.equals(CONTAINER_XMLNS)) {
                    if (localName.equals("rootfile")) {
                        String rootFilePath = attributes.getValue("full-path");
                        String mediaType = attributes.getValue("media-type");
                        // Entries need full-path and the OPF package media type, and others are
                        // dropped. The id comes from xml:id and may be null.
                        if (rootFilePath != null && mediaType != null && mediaType.equals("application/oebps-package+xml")) {
                            mRootFiles.add(new RootFile(attributes.getValue("http://www.w3.org/XML/1998/namespace", "id"), rootFilePath));
                        }
                    }
                }
            }

            // External entities are never loaded; they resolve to empty content
            @Override
            public InputSource resolveEntity(String name, String publicId, String baseURI, String systemId)
                    throws SAXException, IOException {
                // Returning an empty source keeps the parser from fetching any external DTD or
                // entity.
                return new InputSource(new StringReader(""));
            }
        };

        InputStream rootFileListXml = null;
        try {
            rootFileListXml = openContent("META-INF/container.xml");

            SAXParserFactory spfactory = SAXParserFactory.newInstance();
            spfactory.setNamespaceAware(true);
            SAXParser parser = spfactory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            // comment() is only called when the handler is also registered as the lexical handler;
            // parse() by itself registers it for content events only.
            xmlReader.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            // A SAXException or IOException stops parsing: rootfiles seen before the failure stay
            // in the list, and a missing container.xml leaves it empty.
            parser.parse(rootFileListXml, handler);
        } catch (SAXException ignored) {
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is treated as a fatal environment error rather
            // than as an empty book.
            throw new Error(e);
        } catch (IOException ignored) {
        } finally {
            if (rootFileListXml != null) {
                try {
                    rootFileListXml.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // Represents each item of container.xml/META-INF/rootfiles/rootfile.
    public final class RootFile {
        public final String id;
        public final String rootFilePath;
        /**
         * Built lazily by getEpubPublication, and stays null for as long as loading fails.
         */
        private EpubPublication mPublication;

        public RootFile(String id, String rootFilePath) {
            this.id = id;
            this.rootFilePath = rootFilePath;
        }

        public EpubPublication getEpubPublication() {
            if (mPublication == null) {
                mPublication = createEpubPublication(rootFilePath);
            }
            return mPublication;
        }
    }
}
