package com.ixravio.ion.webview;

import com.ixravio.ion.gson.IonModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * Represents a message exchanged between the page's javascript and the native side of an application.
 */
public class JSMessage extends IonModel {

    /**
     * The messageId of message being responded to.
     */
    public String messageId = "";

    /**
     * The message type of the message.
     */
    public String messageType = "";

    /**
     * The meta data for this message.
     */
    public JsonObject metaData = new JsonObject();

    /**
     * The source of the message.
     */
    public String source = "";

    /**
     * The flag of if this message is a successful response or not.
     */
    public boolean success = false;

    /**
     * Creates an empty message.
     */
    public JSMessage() {
    }

    /**
     * Instantiates a new JS message.
     *
     * @param json json object representing a JSMessage
     */
    public JSMessage(JsonObject json) {
        JsonElement sourceElement = json.get("source");
        JsonElement messageType = json.get("messageType");
        JsonElement meta = json.get("metaData");
        JsonElement id = json.get("messageId");
        JsonElement success = json.get("success");
        this.messageId = id instanceof JsonNull || id == null ? "" : id.getAsString();
        this.messageType = messageType instanceof JsonNull || messageType == null ? "" : messageType.getAsString();
        this.metaData = meta instanceof JsonNull || meta == null ? new JsonObject() : meta.getAsJsonObject();
        this.source = sourceElement instanceof JsonNull || sourceElement == null ? "" : sourceElement.getAsString();
        this.success = !(success instanceof JsonNull) && success != null && success.getAsBoolean();
    }

    /**
     * Gets the message id.
     *
     * @return the message id.
     */
    public String getMessageId() {
        return messageId;
    }

    /**
     * Gets the message type.
     *
     * @return the message type.
     */
    public String getMessageType() {
        return messageType;
    }

    /**
     * Gets the meta data for this message.
     *
     * @return the meta data.
     */
    public JsonObject getMetaData() {
        return metaData;
    }

    /**
     * Gets the source of the message.
     *
     * @return the source of the message.
     */
    public String getSource() {
        return source;
    }

    /**
     * Returns flag of if this message is a successful response or not.
     *
     * @return the flag of if this message is a successful response or not.
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Sets the message id.
     *
     * @param messageId the new message id.
     */
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /**
     * Sets the message type.
     *
     * @param messageType the new message type.
     */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * Sets the meta data for this message.
     *
     * @param metaData the new meta data
     */
    public void setMetaData(JsonObject metaData) {
        this.metaData = metaData;
    }

    /**
     * Sets the source of the message.
     *
     * @param source the new source of the message.
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Sets the flag of if this message is a successful response or not.
     *
     * @param success the flag of if this message is a successful response or not.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

}
