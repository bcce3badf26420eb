/*
 * Serializable record of one speed measurement for a node by a user: ping time plus download and
 * upload speeds. All fields are boxed, so any of them can be null, and the class does not fix
 * their units. It offers a no-argument constructor and a full constructor, and has no logic beyond
 * getters and setters.
 */
package com.lanvavik.app.model;

import java.io.Serializable;

public class NodeSpeed implements Serializable {

    /**
     * The attribute node_id.
     */
    private Integer node_id;

    /**
     * The attribute user_id.
     */
    private Integer user_id;

    private Long ping_time;

    private Long download_speed;







    private Long upload_speed;

    /**
     * Leaves every field null until a setter assigns it.
     */
    public NodeSpeed() {
    }

    /**
     * Arguments follow field order: node id, user id, ping, download, upload. The three Long
     * values share a type, so swapping them still compiles.
     */
    public NodeSpeed(Integer node_id, Integer user_id, Long ping_time, Long download_speed, Long upload_speed) {
        super();
        this.node_id = node_id;
        this.user_id = user_id;
        this.ping_time = ping_time;
        this.download_speed = download_speed;
        this.upload_speed = upload_speed;
    }

    /**
     * @return The node_id.
     */
    public Integer getNode_id() {
        return node_id;
    }

    /**
     * @param value - The node_id to set.
     */
    public void setNode_id(Integer value) {
        this.node_id = value;
    }

    /**
     * @return The user_id.
     */
    public Integer getUser_id() {
        return user_id;
    }

    /**
     * @param value - The user_id to set.
     */
    public void setUser_id(Integer value) {
        this.user_id = value;
    }

    public Long getPing_time() {
        return ping_time;
    }

    public void setPing_time(Long ping_time) {
        this.ping_time = ping_time;
    }

    public Long getDownload_speed() {
        return download_speed;
    }

    public void setDownload_speed(Long download_speed) {
        this.download_speed = download_speed;
    }

    public Long getUpload_speed() {
        return upload_speed;
    }

    public void setUpload_speed(Long upload_speed) {
        this.upload_speed = upload_speed;
    }
}
