/*
 * Parses a URI string of the form path#-dom-position-/start/end into a path and two positions.
 * Each position is a route of tag-name and index steps starting at body, plus a character offset.
 * create splits off the path and fragment, Position.create splits each position on hyphens, and
 * TagItem.create reads each step. A failure at any level makes the whole result null rather than
 * partial. All fields are final, and the private constructors allow instances to be built only
 * through these parsers.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** dom-position形式のURIを表す */
public class DomPositionUri {
    /** dom-positionURIを区別する文字列。 */
    public static final String DOM_FORMAT_MARK = "-dom-position-";

    // 以下、JS側のタグノードを再取得するための特定情報。
    public final String path;       // フラグメントを除いたパス
    public final Position start;    // 開始位置
    public final Position end;      // 終了位置

    public static class TagItem {
        @NonNull public final String name;  // タグ名
        public final int index;             // 同一タグの並び順。

        private TagItem(@NonNull String name, int index) {
            this.name = name;
            this.index = index;
        }

        /** dom-position-構造の一部となる、タグ名と番号の組み合わせを読み取る。 */
        @Nullable
        public static TagItem create(@NonNull String s) {
            // 例："p(3)" → { "p", 3 }
            if ("body".equals(s)) {
                // A bare body is accepted with index 0, so the root step needs no parentheses. A
                // string like body(2) goes through the general branch below instead.
                return new TagItem(s, 0);
            }
            String tagName = StringUtils.substringBefore(s, "(", "");
            // Both an empty tag name and a missing closing parenthesis reject the step. For
            // example, p(3)x fails because it does not end in ")".
            if (tagName.isEmpty() || !s.endsWith(")")) {
                return null;
            }
            try {
                // The index is read from just after the tag name and its "(" up to the last
                // character. For p(3) that is substring(2, 3), which is "3". A non-numeric part
                // such as p(x) throws NumberFormatException and yields null.
                int index = Integer.parseInt(s.substring(tagName.length() + 1, s.length() - 1));
                return new TagItem(tagName, index);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public static class Position {
        @NonNull public final TagItem[] route;  // htmlタグツリーのルートからの経路。ルートのタグは必ず"body"とする。
        public final int offset;                // 文字オフセット。

        private Position(@NonNull TagItem[] route, int offset) {
            this.route = route;
            this.offset = offset;
        }

        /** dom-position-構造のうち、タグ構造と文字オフセットが入った部分のみを読み取る。 */
        @Nullable
        public static Position create(@NonNull String s) {
            // 例："body-6" → { {@link TagItem[]}{ {"body", 0} }, 6 }
            String[] split = StringUtils.split(s, "-");
            // At least two pieces are required, a route of one or more tags and the trailing
            // offset.
            if (split.length < 2 || !("body".equals(split[0]))) {
                // ルートタグは常に"body"とする。
                return null;
            }

            // Every piece except the last is a tag step. For body-div(1)-12 the route is body then
            // div(1), and the offset is 12.
            TagItem[] tags = new TagItem[split.length - 1];
            for (int i = 0; i < tags.length; i++) {
                tags[i] = TagItem.create(split[i]);
                if (tags[i] == null) {
                    return null;
                }
            }
            try {
                int charOffset = Integer.parseInt(split[split.length - 1]);
                return new Position(tags, charOffset);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /** dom-positionURIの文字列表現 "path#-dom-position-/start/end" から本クラスのインスタンスを作成する。
     *  形式に合わないものやフラグメント識別子を持っていないものは無視する。
     * @param s "path#-dom-position-/start/end"形式のdom-positionURIの文字列表現。
     *  */
    @Nullable
    public static DomPositionUri create(@NonNull String s) {
        String path = StringUtils.substringBefore(s, "#", "");
        String fragment = StringUtils.substringAfter(s, "#", "");

        if (path.isEmpty() || !fragment.startsWith(DOM_FORMAT_MARK + "/")) {
            // 指定無し、もしくは形式に合わないものを無視する。
            return null;
        }
        // Drops the mark and its slash. For a.xhtml#-dom-position-/body-6/body-9 the rest is
        // body-6/body-9, which gives the start body-6 and the end body-9.
        fragment = fragment.substring(DOM_FORMAT_MARK.length() + 1);
        String startString = StringUtils.substringBefore(fragment, "/", "");
        String endString = StringUtils.substringAfter(fragment, "/", "");
        // Both halves must be present. Start and end are parsed independently, so end is not
        // checked to come after start.
        if (startString.isEmpty() || endString.isEmpty()) {
            return null;
        }

        Position start = Position.create(startString);
        Position end = Position.create(endString);
        if (start == null || end == null) {
            return null;
        } else {
            return new DomPositionUri(path, start, end);
        }
    }

    private DomPositionUri(@NonNull String path, @NonNull Position start, @NonNull Position end) {
        this.path = path;
        this.start = start;
        this.end = end;
    }
}
