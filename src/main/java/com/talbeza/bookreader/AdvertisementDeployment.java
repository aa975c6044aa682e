/*
 * An immutable pair of an advertisement id and the page it follows, both fixed at construction.
 */
package com.talbeza.bookreader;

/**
 * 広告の配置。id の広告を afterPage のページの後ろに置く。
 */
public class AdvertisementDeployment {
    public final String id;
    public final int afterPage;

    public AdvertisementDeployment(String id, int afterPage) {
        this.id = id;
        this.afterPage = afterPage;
    }
}
