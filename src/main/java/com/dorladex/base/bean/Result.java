/*
 * Carries the result of a list query: the search properties under the JSON key arr_search, the
 * paging state under the key splitPageJSON, and a starting row number. Each field is filled by
 * JSON mapping or by its setter.
 */
package com.dorladex.base.bean;

import com.fenvoto.di.json.annotations.SerializedName;

/**
 * 返回结果，并传递列表数据
 * 
 */
public class Result extends BaseBean
{

    @SerializedName("arr_search")
    private Property    arrSearch;

    @SerializedName("splitPageJSON")
    private SplitPage   splitPage;

    /**
     * Unlike the two fields above, this one has no SerializedName key, and it stays 0 until it is
     * set.
     */
    private long         startRowNum;

    public Property getArrSearch() {
        return arrSearch;
    }

    public void setArrSearch(Property arrSearch) {
        this.arrSearch = arrSearch;
    }

    public SplitPage getSplitPage() {
        return splitPage;
    }

    public void setSplitPage(SplitPage splitPage) {
        this.splitPage = splitPage;
    }

    public long getStartRowNum() {
        return startRowNum;
    }

    public void setStartRowNum(long startRowNum) {
        this.startRowNum = startRowNum;
    }


    
}
