package com.talbeza.android.sh_hanadan.store;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TagSearchItemTest {

    @Test
    public void parsesGroupIdSortAndFilter() {
        TagSearchItem item = new TagSearchItem("search_list_items亠12亠01_comic");
        assertEquals("search_list_items", item.tagGroup);
        assertEquals(Integer.valueOf(12), item.tagId);
        assertEquals("01", item.sortOrder);
        assertEquals("comic", item.filter);
    }

    @Test
    public void nonNumericIdBecomesMinusOne() {
        TagSearchItem item = new TagSearchItem("A亠x");
        assertEquals("A", item.tagGroup);
        assertEquals(Integer.valueOf(-1), item.tagId);
        assertEquals("-1", item.sortOrder);
    }
}
