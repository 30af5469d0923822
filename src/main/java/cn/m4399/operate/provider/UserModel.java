/*
 * Holds the logged-in user's fields, starting as empty strings and zeros, and fills them from
 * server JSON with parse. toJson writes them back out as JSON; UserSession keeps that JSON in the
 * preferences and reads it back through parse on a later start. parse only overwrites fields whose
 * keys are present, so calling it on a filled model merges a partial answer into it. The real-name
 * fields are set apart through change, and toUser builds a User from uid, name, nick and state.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.User;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * The logged-in user as the server gives it. The keys are those of the user JSON that the web
 * pages exchange with the SDK.
 */
public class UserModel implements Serializable {
    /**
     * The empty-string defaults mean a fresh model fails isValid, and a fresh model's string
     * fields are never null.
     */
    public String uid = "";
    public String state = "";
    public String accessToken = "";
    public String name = "";
    public String nick = "";
    public String avatar = "";
    public String level = "";
    public String server = "";
    public String vipInfo = "";
    public String accountType = "";
    public String greeting = "";
    /**
     * 2 means a phone is bound.
     */
    public int phoneBound;
    /**
     * 1 means the real-name check has passed.
     */
    public int validateState;
    /**
     * Set only through change: parse does not read these, and toJson does not write them.
     */
    public int idcardState;
    public boolean idChecked;
    public boolean idEditable;

    /**
     * A user is valid once the server has given it a uid and a login state.
     */
    public boolean isValid() {
        // Both fields must be non-empty: uid "123" with state "" still gives false.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    public void parse(JSONObject data) {
        // Each call passes the field's current value as the fallback, so a key missing from data
        // leaves that field unchanged; parsing {"nick":"a"} into a loaded user changes only nick.
        uid = data.optString("uid", uid);
        state = data.optString("state", state);
        accessToken = data.optString("accessToken", accessToken);
        name = data.optString("name", name);
        nick = data.optString("nick", nick);
        avatar = data.optString("avatar", avatar);
        // The level field uses the key "vipLevel" here, and toJson writes it under that same key,
        // so a stored model reads back into level.
        level = data.optString("vipLevel", level);
        server = data.optString("server", server);
        vipInfo = data.optString("vipInfo", vipInfo);
        accountType = data.optString("accountType", accountType);
        greeting = data.optString("greeting", greeting);
        phoneBound = data.optInt("phoneBound", phoneBound);
        validateState = data.optInt("validateState", validateState);
    }

    /**
     * The same keys that {@link #parse(JSONObject)} reads.
     */
    public String toJson() {
        try {
            // Numbers go out as JSON numbers, so parse's optInt reads phoneBound and validateState
            // back unchanged.
            return new JSONStringer().object()
                    .key("uid").value(uid)
                    .key("state").value(state)
                    .key("accessToken").value(accessToken)
                    .key("name").value(name)
                    .key("nick").value(nick)
                    .key("avatar").value(avatar)
                    .key("vipLevel").value(level)
                    .key("server").value(server)
                    .key("vipInfo").value(vipInfo)
                    .key("accountType").value(accountType)
                    .key("phoneBound").value(phoneBound)
                    .key("validateState").value(validateState)
                    .endObject().toString();
        } catch (JSONException e) {
            // The fallback is an empty object, which parse turns into no changes; on a new model
            // that leaves an invalid user.
            return "{}";
        }
    }

    /**
     * Keeps the result of a real-name check.
     */
    public void change(int idcardState, boolean idChecked, boolean idEditable, int validateState) {
        this.idcardState = idcardState;
        this.idChecked = idChecked;
        this.idEditable = idEditable;
        // This replaces whatever validateState the last parse set.
        this.validateState = validateState;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public User toUser() {
        return new User(uid, name, nick, state);
    }

    @Override
    public String toString() {
        // The text leaves out state and accessToken.
        return "UserModel{" +
                "uid='" + uid + '\'' +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", level='" + level + '\'' +
                ", server='" + server + '\'' +
                ", phoneBound=" + phoneBound +
                ", validateState=" + validateState +
                '}';
    }
}
