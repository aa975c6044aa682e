package jp.welvimex.android.chogazo.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a book's table of contents, with its nested entries.
 */
public class NavItem
{
    /** Label shown for the entry. */
    public final String title;

    /** Location in the book the entry points to, or null for a heading without a link. */
    public final String location;

    public final List<NavItem> children = new ArrayList<NavItem>();

    public NavItem(@NonNull String title, @Nullable String location)
    {
        this.title = title;
        this.location = location;
    }
}
