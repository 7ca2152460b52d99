/*
 * Stand-in for XUpdate's update parser (com.xuexiang.xupdate.proxy.IUpdateParser); XUpdate is
 * not on Maven Central. It turns the update server's answer into an UpdateEntity.
 */
package com.xuexiang.xupdate.proxy;

import com.xuexiang.xupdate.entity.UpdateEntity;

public interface IUpdateParser {
    UpdateEntity parseJson(String json) throws Exception;
}
