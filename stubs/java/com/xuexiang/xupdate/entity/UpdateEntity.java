/*
 * Stand-in for XUpdate's update entity (com.xuexiang.xupdate.entity.UpdateEntity); XUpdate is
 * not on Maven Central. Only what the prompt shows and the download needs.
 */
package com.xuexiang.xupdate.entity;

/**
 * Holds the update flag, version name, notes and download URL; each setter returns this, so calls
 * chain.
 */
public class UpdateEntity {
    private boolean hasUpdate;
    private String versionName;
    private String updateContent;
    private String downloadUrl;

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public UpdateEntity setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
        return this;
    }

    public String getVersionName() {
        return versionName;
    }

    public UpdateEntity setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public String getUpdateContent() {
        return updateContent;
    }

    public UpdateEntity setUpdateContent(String updateContent) {
        this.updateContent = updateContent;
        return this;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public UpdateEntity setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }
}
