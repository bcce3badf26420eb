/*
 * Holds one reply from the server as plain nullable fields with getters and setters, and is
 * Serializable so it can be passed whole. The four check methods each compare status against one
 * fixed string. toString prints only description, status and results.
 */
package com.lanvavik.app.model;

import java.io.Serializable;

public class ServerResponse implements Serializable{

    private String description;
    private String status;
    private String results;
    private String voucher;
    private Integer num_likes;
    private Integer num_dislikes;
    private Integer num_neutral;
    private Integer idNode;
    private String tokens;

    /*Checks*/
    public Boolean exists(){
        // Each check calls equals on status, so status must be set first: a reply with a null
        // status throws NullPointerException here instead of returning false.
        return this.status.equals("ALREADY_EXISTS");
    }

    public Boolean updated(){
        return this.status.equals("UPDATED");
    }

    public Boolean notUpdate() {
        return this.status.equals("NOT_UPDATED");
    }

    public Boolean allIsOK() {
        // The match is exact and case-sensitive, as with any String.equals, so a status of "ok"
        // does not count as OK.
        return this.status.equals("OK");
    }

    /* Constructors */
    public ServerResponse() {    }

    /**
     * Sets only description, status and results; voucher, the three vote counts, idNode and tokens
     * stay null until their setters run.
     */
    public ServerResponse(String description,
                          String status,
                          String results) {
        this.description = description;
        this.status = status;
        this.results = results;
    }

    /* Getters & Setters */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResults() {
        return results;
    }

    public void setResults(String results) {
        this.results = results;
    }

    public String getVoucher() {
        return voucher;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public Integer getNum_likes() {
        return num_likes;
    }

    public void setNum_likes(Integer num_likes) {
        this.num_likes = num_likes;
    }

    public Integer getNum_dislikes() {
        return num_dislikes;
    }

    public void setNum_dislikes(Integer num_dislikes) {
        this.num_dislikes = num_dislikes;
    }

    public Integer getNum_neutral() {
        return num_neutral;
    }

    public void setNum_neutral(Integer num_neutral) {
        this.num_neutral = num_neutral;
    }

    public Integer getIdNode() {
        return idNode;
    }

    public void setIdNode(Integer idNode) {
        this.idNode = idNode;
    }

    /* Others */
    @Override
    public String toString() {
        // Leaves out voucher, the vote counts, idNode and tokens, so a logged reply shows none of
        // them.
        return "ServerResponse{" +
                "description='" + this.description + '\'' +
                ", status='" + this.status + '\'' +
                ", results='" + this.results + '\'' +
                '}';
    }

    public String getTokens() {
        return tokens;
    }

    public void setTokens(String tokens) {
        this.tokens = tokens;
    }
}
