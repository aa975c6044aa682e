/*
 * Parses an XHTML content document into a tree of element and text nodes, then converts between
 * that tree and EPUB CFI paths and ranges, and finds marker spans. parse opens the file, and build
 * walks the pull-parser events once. That walk produces the root Node, a map from each id to the
 * first element carrying it, a list of every node in document order, and the total text length.
 * The tree is not changed after build returns, so nodes can be held and compared by identity.
 * getEpubCfiNode walks steps down from the root; makeCfiRange and isValidRange climb parent
 * chains; the span searches scan the document-order list.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.cfi.CfiParser;
import com.talbeza.bookreader.container.cfi.CfiSyntaxException;
import com.talbeza.bookreader.container.cfi.Step;
import com.talbeza.bookreader.container.cfi.StepsAndRemainder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import jp.welvimex.android.mars.core.FileProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XHTML のコンテンツ文書を要素とテキストの木として読み、EPUB CFI のパスとノードを相互に変換する。
 * <p>
 * CFI の番号付けは EPUB CFI の規則に従う。子の要素には 2, 4, 6... を、要素の前後のテキストには
 * 1, 3, 5... を振る（n 番目の要素の直前のテキストは 2n-1、最後の要素の後ろのテキストは 2n+1）。
 * 最初のステップ（"!" の直後）はルートの html 要素の子を指す。
 */
public class XhtmlDocument {
    /** Kobo の span の id ("kobo.段落番号.文番号") */
    private static final Pattern KOBO_SPAN_ID_PATTERN = Pattern.compile("kobo\\.\\d+\\.\\d+");

    /**
     * 要素またはテキストのノード。テキストのノードは名前を持たない。
     */
    public static final class Node {
        /**
         * Null marks a text node; collectTexts, getCfiStepIndex and isKoboSpan all rely on this
         * test.
         */
        @Nullable private final String mName;
        @Nullable private final String mId;
        @Nullable private final String mText;
        /**
         * Null only for the root, where pathFromRoot stops and getCfiStepIndex returns 0.
         */
        @Nullable private final Node mParent;
        /**
         * Elements and text nodes in source order; build never leaves two text nodes adjacent, so
         * each odd step number selects at most one child.
         */
        @NonNull private final ArrayList<Node> mChildren = new ArrayList<>();

        /**
         * Only build creates nodes, so every node belongs to a tree built by one parse.
         */
        private Node(@Nullable String name, @Nullable String id, @Nullable String text, @Nullable Node parent) {
            mName = name;
            mId = id;
            mText = text;
            mParent = parent;
        }

        /** @return 要素名。テキストの場合は null */
        @Nullable
        public String getName() {
            return mName;
        }

        /** @return id 属性の値。無い場合、テキストの場合は null */
        @Nullable
        public String getId() {
            return mId;
        }

        @Nullable
        public Node getParent() {
            return mParent;
        }

        /** @return テキストの文字数。要素の場合は 0 */
        public int getTextLength() {
            // An element reports 0 even with text below it, so offsets are meaningful only on text
            // nodes.
            return mText == null ? 0 : mText.length();
        }

        /**
         * @return 子の要素のうち、名前が name の index 番目 (0 から数える)。無い場合は null
         */
        @Nullable
        public Node findChild(@NonNull String name, int index) {
            // Counts only children with the given name, so findChild("p", 1) skips text and other
            // elements and returns the second p.
            int count = 0;
            for (Node child : mChildren) {
                if (name.equals(child.mName)) {
                    if (count == index) {
                        return child;
                    }
                    count++;
                }
            }
            return null;
        }

        /**
         * @return このノード以下のテキストを文書順に並べたときの index 番目 (0 から数える)。
         * このノード自身がテキストの場合は、index が 0 なら自身。無い場合は null
         */
        @Nullable
        public Node findText(int index) {
            // Collects all text below this node on every call; for <p>a<b>c</b>d</p>, the order is
            // a, c, d, so index 1 gives c.
            ArrayList<Node> texts = new ArrayList<>();
            collectTexts(this, texts);
            return index >= 0 && index < texts.size() ? texts.get(index) : null;
        }

        private static void collectTexts(@NonNull Node node, @NonNull List<Node> out) {
            // Text has no children, so recursion ends at each text node.
            if (node.mName == null) {
                out.add(node);
                return;
            }
            for (Node child : node.mChildren) {
                collectTexts(child, out);
            }
        }

        /**
         * @return 親の子の中での CFI のステップ番号
         */
        private int getCfiStepIndex() {
            // The root is never written as a step, since paths start below html.
            if (mParent == null) {
                return 0;
            }
            // Only element siblings before this node shift the number: after k elements, an
            // element gets 2(k+1) and a text gets 2k+1. For children text, p, text, div, the
            // numbers are 1, 2, 3, 4.
            int elementCount = 0;
            for (Node sibling : mParent.mChildren) {
                if (sibling == this) {
                    return mName == null ? 2 * elementCount + 1 : 2 * (elementCount + 1);
                }
                if (sibling.mName != null) {
                    elementCount++;
                }
            }
            // Reached only when the parent's child list does not hold this node.
            throw new IllegalStateException();
        }
    }

    @NonNull private final Node mRootNode;
    /**
     * Each id maps to the first element in document order that carries it; later duplicates are
     * ignored.
     */
    @NonNull private final HashMap<String, Node> mIdMap;
    /** 文書順に並べたすべてのノード */
    @NonNull private final ArrayList<Node> mNodes;
    /**
     * Sum of the lengths of every text event inside the root element, whitespace included.
     */
    private final int mTextSize;

    private XhtmlDocument(@NonNull Node rootNode, @NonNull HashMap<String, Node> idMap,
                          @NonNull ArrayList<Node> nodes, int textSize) {
        mRootNode = rootNode;
        mIdMap = idMap;
        mNodes = nodes;
        mTextSize = textSize;
    }

    /**
     * コンテナ内の XHTML ファイルを読む。
     *
     * @throws FileNotFoundException ファイルが無い場合
     */
    @NonNull
    public static XhtmlDocument parse(@NonNull FileProvider fileProvider, @NonNull String path)
            throws IOException, XmlPullParserException {
        // A null stream for a missing path is reported as FileNotFoundException.
        InputStream inputStream = fileProvider.getInputStream(path);
        if (inputStream == null) {
            throw new FileNotFoundException(path);
        }
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // With namespaces on, getName gives the local name such as span, and
            // getAttributeValue(null, "id") matches only an id attribute with no namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect it from the document itself.
            parser.setInput(inputStream, null);
            return build(parser);
        } finally {
            // The finally block closes the stream whether build returns or throws.
            inputStream.close();
        }
    }

    @NonNull
    private static XhtmlDocument build(@NonNull XmlPullParser parser) throws IOException, XmlPullParserException {
        HashMap<String, Node> idMap = new HashMap<>();
        ArrayList<Node> nodes = new ArrayList<>();
        Node root = null;
        Node current = null;
        int textSize = 0;
        // next() reports only start tags, end tags, text and end of document, so comments and
        // processing instructions never become nodes.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String id = parser.getAttributeValue(null, "id");
                // The parent is the element still open, or null for the first start tag, which
                // becomes the root.
                Node node = new Node(parser.getName(), id, null, current);
                if (current == null) {
                    root = node;
                } else {
                    current.mChildren.add(node);
                }
                // Keeps the first element with a given id, so getKoboSpanNode sees only that one.
                if (id != null && !idMap.containsKey(id)) {
                    idMap.put(id, node);
                }
                nodes.add(node);
                current = node;
            } else if (event == XmlPullParser.END_TAG) {
                // After the root closes, current is null again.
                current = current.mParent;
            } else if (event == XmlPullParser.TEXT && current != null) {
                // Only text inside the root gets here; text before or after it is neither stored
                // nor counted.
                String text = parser.getText();
                // 連続するテキストは 1 つのノードにまとめる
                int last = current.mChildren.size() - 1;
                // Merging matters for CFI numbering: two adjacent texts would both get the same
                // odd number. Node fields are final, so a new node replaces the old one in both
                // the child list and the document-order list.
                if (last >= 0 && current.mChildren.get(last).mName == null) {
                    Node previous = current.mChildren.get(last);
                    Node merged = new Node(null, null, previous.mText + text, current);
                    current.mChildren.set(last, merged);
                    // The position is not kept, so indexOf searches the whole list for the old
                    // node.
                    nodes.set(nodes.indexOf(previous), merged);
                } else {
                    Node node = new Node(null, null, text, current);
                    current.mChildren.add(node);
                    nodes.add(node);
                }
                textSize += text.length();
            }
        }
        // Empty input, or input with no start tag, leaves no root.
        if (root == null) {
            throw new XmlPullParserException("no root element");
        }
        return new XhtmlDocument(root, idMap, nodes, textSize);
    }

    /** @return ルートの要素 (html) */
    @NonNull
    public Node getRootNode() {
        return mRootNode;
    }

    /** @return 文書のテキストの文字数（キャッシュの大きさの目安） */
    public int getTextSize() {
        return mTextSize;
    }

    /**
     * @param id Kobo の span の id
     * @return id を持つ Kobo の span 要素。無い場合は null
     */
    @Nullable
    public Node getKoboSpanNode(@NonNull String id) {
        // Looks up by id first, then requires a span whose id matches KOBO_SPAN_ID_PATTERN, so a
        // div with a matching id yields null.
        Node node = mIdMap.get(id);
        return isKoboSpan(node) ? node : null;
    }

    private static boolean isKoboSpan(@Nullable Node node) {
        return node != null && "span".equals(node.mName) && node.mId != null
                && KOBO_SPAN_ID_PATTERN.matcher(node.mId).matches();
    }

    /**
     * @return start より後ろ、end までの（end を含む）最初の Kobo の span。無い場合は null
     */
    @Nullable
    public Node findNextKoboSpanNode(@NonNull Node start, @NonNull Node end) {
        // indexOf compares by identity, since Node does not override equals, so nodes from another
        // parse give -1 and a null result.
        int from = mNodes.indexOf(start);
        int to = mNodes.indexOf(end);
        if (from < 0 || to < 0) {
            return null;
        }
        // Excludes start and includes end; if end comes before start, the loop does not run and
        // the result is null.
        for (int i = from + 1; i <= to; i++) {
            if (isKoboSpan(mNodes.get(i))) {
                return mNodes.get(i);
            }
        }
        return null;
    }

    /**
     * @return end を含む span か end より前の、start までの（start を含む）最後の Kobo の span。無い場合は null
     */
    @Nullable
    public Node findPreviousKoboSpanNode(@NonNull Node end, @NonNull Node start) {
        // The list places each element before its contents, so a span enclosing end sits at a
        // lower index and is found here even though end itself is skipped.
        int from = mNodes.indexOf(end);
        int to = mNodes.indexOf(start);
        if (from < 0 || to < 0) {
            return null;
        }
        // Stops at start, inclusive; if start comes after end, nothing is scanned.
        for (int i = from - 1; i >= to; i--) {
            if (isKoboSpan(mNodes.get(i))) {
                return mNodes.get(i);
            }
        }
        return null;
    }

    /**
     * CFI のパス ("/6/4!/4/2/1:0" のように、"!" の前にパッケージ文書のステップを持つもの) が指すノードを返す。
     *
     * @return ノード。構文が正しくない場合、指すノードが無い場合は null
     */
    @Nullable
    public Node getEpubCfiNode(@NonNull String path) {
        List<Step> steps;
        try {
            // The steps up to '!' address the package document, not this file, so they are parsed
            // only to find where this file's own steps begin.
            StepsAndRemainder beginning = CfiParser.parseBeginningStepsOfPath(path);
            steps = CfiParser.parseStepsOfPath(beginning.remainder);
        } catch (CfiSyntaxException e) {
            return null;
        }
        // Walking starts at html, so "/4/2/1" picks html's second element child, then its first
        // element child, then the text before that child's first element. Each step is matched by
        // its number alone.
        Node current = mRootNode;
        for (Step step : steps) {
            current = findChildByCfiStep(current, step.index);
            if (current == null) {
                return null;
            }
        }
        return current;
    }

    @Nullable
    private static Node findChildByCfiStep(@NonNull Node parent, int stepIndex) {
        // No child has a number below 1, so such steps fail at once.
        if (stepIndex <= 0) {
            return null;
        }
        // Each child's number is recomputed by scanning its siblings, so one lookup takes time
        // quadratic in the child count.
        for (Node child : parent.mChildren) {
            if (child.getCfiStepIndex() == stepIndex) {
                return child;
            }
        }
        return null;
    }

    /**
     * 2 つの位置を、共通の親のパスと、それぞれの相対パスからなる CFI の範囲 ("/4/2,/1:0,/3:5") にする。
     * id を持つ要素のステップには、その id を "[id]" として添える。
     *
     * @return 範囲。2 つのノードが同じ文書に無い場合は null
     */
    @Nullable
    public static String makeCfiRange(@NonNull Node startNode, int startOffset,
                                      @NonNull Node endNode, int endOffset) {
        List<Node> startPath = pathFromRoot(startNode);
        List<Node> endPath = pathFromRoot(endNode);
        // Each document has one root, so different roots mean the nodes come from different
        // documents.
        if (startPath.get(0) != endPath.get(0)) {
            return null;
        }
        // 共通の祖先。最後のステップは必ずそれぞれの相対パスに残す
        int common = 1;
        // common starts at 1 because html is never written, and it stops before either path's last
        // node, so both relative parts keep a step. For html/body(4)/p(2)/text(1) to
        // html/body(4)/p(4)/text(1), it stops at 2, giving "/4,/2/1:0,/4/1:5" for offsets 0 and 5.
        // For one text node, only its own step is left in each part.
        while (common < startPath.size() - 1 && common < endPath.size() - 1
                && startPath.get(common) == endPath.get(common)) {
            common++;
        }
        StringBuilder sb = new StringBuilder();
        appendSteps(sb, startPath, 1, common);
        sb.append(',');
        appendSteps(sb, startPath, common, startPath.size());
        // Offsets are written as given; isValidRange is what checks them.
        sb.append(':').append(startOffset);
        sb.append(',');
        appendSteps(sb, endPath, common, endPath.size());
        sb.append(':').append(endOffset);
        return sb.toString();
    }

    @NonNull
    private static List<Node> pathFromRoot(@NonNull Node node) {
        ArrayList<Node> path = new ArrayList<>();
        for (Node n = node; n != null; n = n.mParent) {
            // Inserting at the front yields root-first order, so index 0 is the document root.
            path.add(0, n);
        }
        return path;
    }

    private static void appendSteps(@NonNull StringBuilder sb, @NonNull List<Node> path, int from, int to) {
        for (int i = from; i < to; i++) {
            Node node = path.get(i);
            sb.append('/').append(node.getCfiStepIndex());
            // Only elements carry ids, so text steps never get a bracketed assertion.
            if (node.mId != null) {
                sb.append('[').append(CfiParser.escape(node.mId)).append(']');
            }
        }
    }

    /**
     * @return 2 つの位置がそれぞれのテキストの範囲内にあり、開始が終了より後ろでなければ true
     */
    public static boolean isValidRange(@NonNull Node startNode, int startOffset,
                                       @NonNull Node endNode, int endOffset) {
        // An offset may equal the text length, the place after the last character; on an element,
        // any offset but 0 fails, because its length is 0.
        if (startOffset < 0 || startOffset > startNode.getTextLength()
                || endOffset < 0 || endOffset > endNode.getTextLength()) {
            return false;
        }
        List<Node> startPath = pathFromRoot(startNode);
        List<Node> endPath = pathFromRoot(endNode);
        if (startPath.get(0) != endPath.get(0)) {
            return false;
        }
        // 最初に分かれる位置で文書順を比べる
        int i = 0;
        // i ends at the first depth where the paths differ, or at the shorter path's length.
        while (i < startPath.size() && i < endPath.size() && startPath.get(i) == endPath.get(i)) {
            i++;
        }
        // Same node, so the offsets alone decide.
        if (i == startPath.size() && i == endPath.size()) {
            return startOffset <= endOffset;
        }
        if (i == startPath.size() || i == endPath.size()) {
            // 一方が他方の祖先。祖先の側の位置を前とする
            return i == startPath.size();
        }
        // Siblings have distinct numbers because texts are never adjacent; a text at 3 comes
        // before an element at 4.
        return startPath.get(i).getCfiStepIndex() < endPath.get(i).getCfiStepIndex();
    }
}
