/*
 * Plain holder filled by field name from the server's JSON answer; callers compare code with the
 * success value before using resultMap.
 */
package com.velnero.gamefolder.bean;

/**
 * The server's answer to a source-address request: code "1000" on success, desc, and resultMap.
 */
public class WebData {
    /**
     * Kept as a string, so the success check compares with "1000" as text, not as a number.
     */
    private String code;
    private String desc;
    private ResultMap resultMap;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public ResultMap getResultMap() {
        return resultMap;
    }

    public void setResultMap(ResultMap resultMap) {
        this.resultMap = resultMap;
    }
}
