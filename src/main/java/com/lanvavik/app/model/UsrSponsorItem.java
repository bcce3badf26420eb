/*
 * Holds one person entry parsed from a JSON object, with every field kept as text, and derives
 * display values from it. When position is "0", the name is split into a title and a subtitle at a
 * literal backslash-n sequence. Coordinates are parsed to floats on demand and fall back to 0.
 */
package com.lanvavik.app.model;


import java.io.Serializable;

import org.json.JSONObject;

public class UsrSponsorItem implements Serializable {
    public String avatar;
    public String friend;
    public String lat;
    public String level;
    public String lng;
    public String name;
    public String nodes;
    public String points;
    public String position;
    public String tips;
    public String x_from_me;
    public String y_from_me;

    public UsrSponsorItem() {

    }

    public UsrSponsorItem(JSONObject object) {
        // Each key is copied only if present; a getString failure stops parsing, leaves the later
        // fields null and is only printed.
        try {
            if (object.has("avatar")) {
                this.avatar = object.getString("avatar");
            }
            if (object.has("friend")) {
                this.friend = object.getString("friend");
            }
            if (object.has("lat")) {
                this.lat = object.getString("lat");
            }
            if (object.has("level")) {
                this.level = object.getString("level");
            }
            if (object.has("lng")) {
                this.lng = object.getString("lng");
            }
            if (object.has("name")) {
                this.name = object.getString("name");
            }
            if (object.has("nodes")) {
                this.nodes = object.getString("nodes");
            }
            if (object.has("points")) {
                this.points = object.getString("points");
            }
            if (object.has("position")) {
                this.position = object.getString("position");
            }
            if (object.has("tips")) {
                this.tips = object.getString("tips");
            }
            if (object.has("x_from_me")) {
                this.x_from_me = object.getString("x_from_me");
            }
            if (object.has("y_from_me")) {
                this.y_from_me = object.getString("y_from_me");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFirstLetter() {
        if (this.name != null) {
            return this.name.substring(0, 1);
        } else {
            return "";
        }
    }

    public String getTitle() {
        if (isSponsorUsr()) {
            try {
                if (this.name != null) {
                    // Searches for the two characters backslash and n, not a newline, and the
                    // substring ends one character before them: for the text Ann, a space,
                    // backslash-n, Sponsor, the title is "Ann". If the sequence is absent, indexOf
                    // is -1, substring throws and "" is returned.
                    final int indexNewline = this.name.indexOf("\\n");
                    return this.name.substring(0, indexNewline - 1);
                } else {
                    return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } else {
            // Non-sponsor entries show the whole name, which may be null.
            return this.name;
        }
    }

    public String getSubTitle() {
        if (isSponsorUsr()) {
            try {
                if (this.name != null) {
                    final int indexNewline = this.name.indexOf("\\n");
                    // Skips the two-character sequence, so the same example gives "Sponsor". If
                    // the sequence is absent, indexOf is -1 and the subtitle is the name without
                    // its first character.
                    return this.name.substring(indexNewline + 2,
                            this.name.length());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            return "";
        }
        return "";
    }

    public String getNodesTips() {
        if (this.nodes != null && this.tips != null) {
            // Shown only when both values are present; e.g. nodes 3 and tips 5 give "Nodes: 3
            // tips: 5".
            return "Nodes: " + this.nodes + " tips: " + this.tips;
        } else {
            return "";
        }
    }

    public String getPoints() {
        if (this.points != null) {
            return this.points;
        } else {
            return "0";
        }
    }

    public String getPosition() {
        if (this.position != null) {
            return this.position;
        } else {
            return "";
        }
    }

    public String getImage() {
        if (this.avatar == null) {
            return "";
        } else {
            return this.avatar;
        }
    }

    public boolean isSponsorUsr() {
        // Position "0" marks the sponsor entry whose name is split into a title and a subtitle.
        return (this.position != null && this.position.equalsIgnoreCase("0"));
    }

    public boolean isXXL() {
        return (this.level != null && this.level.equalsIgnoreCase("XXL"));
    }

    public float getPosX() {
        try {
            // A null or non-numeric value makes parseFloat throw, so the position falls back to 0.
            return Float.parseFloat(this.x_from_me);
        } catch (Exception e) {
            return 0;
        }
    }

    public float getPosY() {
        try {
            return Float.parseFloat(this.y_from_me);
        } catch (Exception e) {
            return 0;
        }
    }

}
