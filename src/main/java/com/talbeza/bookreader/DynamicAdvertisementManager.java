/*
 * Keeps two maps keyed by the page number in the whole document, advertisement pages included: one
 * maps to the page number without advertisements, the other to the advertisement shown on that
 * page. Callers fill the maps with the two setters, query page numbers in either direction, and
 * empty both with clear. isNotSet is true only while both maps are empty.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.DynamicAdvertisement;

import java.util.TreeMap;

/**
 * 広告を管理するクラス
 * 広告ページへの広告の設定・広告の有無によるページ番号の対応付けを行う。
 */
public class DynamicAdvertisementManager {
	/**
	 * Returned by getPageNumberWithoutAdvertisement when a with-advertisement page number has no
	 * registered mapping.
	 */
	private static final int INVALID_PAGE_NUMBER = -1;
	// key:広告ページ番号、value:広告なしページ番号
	private final TreeMap<Integer,Integer> mPageNumberWithoutAdvertisementMap = new TreeMap<>();
	// key:広告ページ番号、value:広告
	private final TreeMap<Integer,DynamicAdvertisement> mDynamicAdvertisementMap = new TreeMap<>();
	
	public void clear(){
		mPageNumberWithoutAdvertisementMap.clear();
		mDynamicAdvertisementMap.clear();
	}
	
	/**
	 * 広告ページの件数を取得する。
	 */
	public int getCountAdvertisementPage() {
		// Counts only pages given an advertisement through setDynamicAdvertisement, not pages that
		// only have a number mapping.
		return mDynamicAdvertisementMap.size();
	}
	
	public @Nullable DynamicAdvertisement getDynamicAdvertisement(int pageNumberWithAdvertisement) {
		return mDynamicAdvertisementMap.get(pageNumberWithAdvertisement);
	}
	
	/**
	 * 引数の広告なしページをも含む文書全体のページ番号を取得する。
	 * 同一ページを含む場合は、初出の1ページのみ返る。
	 * 引数に広告なしのページ番号(例.3ページ)が渡された場合、広告込みのページ番号(例.7ページ)を返す。
	 * @param pageNumberWithoutAdvertisement 広告を含まない文書内のページ番号
	 * @return 文書全体のページ番号。見つからない場合は 1
	 */
	public int getPageNumberWithOriginalPageNumber(int pageNumberWithoutAdvertisement) {
		// Scans the keys in ascending TreeMap order, so when several with-advertisement pages map
		// to the same value the smallest key wins. With entries 6→3 and 7→3, an argument of 3
		// returns 6. This is a linear search over every mapping.
		for (int pageNumberWithAdvertisement : mPageNumberWithoutAdvertisementMap.keySet()) {
			Integer pageNumberWithoutAdvertisementValue = mPageNumberWithoutAdvertisementMap.get(pageNumberWithAdvertisement);
			if (pageNumberWithoutAdvertisementValue != null && pageNumberWithoutAdvertisementValue == pageNumberWithoutAdvertisement) {
				return pageNumberWithAdvertisement;
			}
		}
		// When nothing maps to the argument, including when the map is empty, the result is page 1
		// rather than INVALID_PAGE_NUMBER.
		return 1;
	}

	public int getPageNumberWithoutAdvertisement(int pageNumberWithAdvertisement) {
		Integer pageNumberWithoutAdvertisement = mPageNumberWithoutAdvertisementMap.get(pageNumberWithAdvertisement);
		if(pageNumberWithoutAdvertisement  == null) {
			return INVALID_PAGE_NUMBER;
		}
		return pageNumberWithoutAdvertisement;
	}
	
	/**
	 * ページ番号の対応付け・広告の設定がどちらも行われていないかどうかを返す。
	 * @return 未設定の場合は true,いずれかが設定済みの場合は false
	 */
	public boolean isNotSet(){
		return mPageNumberWithoutAdvertisementMap.isEmpty()
				&& mDynamicAdvertisementMap.isEmpty();
	}
	
	/**
	 * ページに対して広告を設定する。
	 * @param pageNumberWithAdvertisement 広告を含む文書全体のページ番号
	 * @param dynamicAdvertisement       広告
	 */
	public void setDynamicAdvertisement(int pageNumberWithAdvertisement, @NonNull DynamicAdvertisement dynamicAdvertisement){
	    mDynamicAdvertisementMap.put(pageNumberWithAdvertisement, dynamicAdvertisement);
	}
	
	/**
	 * ページ位置に対して広告なしページ番号を設定する。
	 * @param pageNumberWithoutAdvertisement 広告を含まない文書内のページ位置
	 * @param pageNumberWithAdvertisement    広告を含む文書内のページ位置
	 */
	public void setPageNumberWithoutAdvertisement(int pageNumberWithoutAdvertisement, int pageNumberWithAdvertisement){
		// The parameters arrive as (without, with), but the map is keyed by the with-advertisement
		// number. A repeated key overwrites its earlier value.
		mPageNumberWithoutAdvertisementMap.put(pageNumberWithAdvertisement, pageNumberWithoutAdvertisement);
	}

}
