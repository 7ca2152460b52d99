package com.jaldavan.update.http;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jaldavan.update.UpdateModule;
import com.xuexiang.xupdate.entity.UpdateEntity;
import com.xuexiang.xupdate.proxy.IUpdateParser;

import java.net.URLEncoder;

/**
 * Reads the answer of {server}/pub/getappversion: {"versionCode", "versionName", "content",
 * "path"}. A version code above the installed one is an update; its download is server + path,
 * carrying UpdateModule.token.
 */
public class CustomUpdateParser implements IUpdateParser {
    private final Context context;
    private final String server;

    public CustomUpdateParser(Context context, String server) {
        this.context = context;
        this.server = server;
    }

    @Override
    public UpdateEntity parseJson(String json) throws Exception {
        JSONObject answer = JSON.parseObject(json);
        int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        return new UpdateEntity()
                .setHasUpdate(answer.getIntValue("versionCode") > installed)
                .setVersionName(answer.getString("versionName"))
                .setUpdateContent(answer.getString("content"))
                .setDownloadUrl(server + answer.getString("path") + "?token=" + URLEncoder.encode(UpdateModule.token, "UTF-8"));
    }
}
