/*
 * Posts a callback entity as JSON and returns the response body as text. Each call builds its own
 * HttpClient and serializes the CallBackEntity with fastjson. It sends the request with a 5 s
 * connect timeout, 1 s to obtain a connection and a 5 s socket timeout, then reads the body as
 * UTF-8.
 */
package com.pelbevia.dcp.clean.utils;

import com.alibaba.fastjson.JSON;
import com.pelbevia.dcp.clean.entity.CallBackEntity;

import java.io.IOException;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
    private static final Logger log = LoggerFactory.getLogger(HttpUtil.class);
    public String postJSON(String url, CallBackEntity json) {
        CloseableHttpClient postHttpClient = HttpClients.createDefault();
        CloseableHttpResponse response = null;
        HttpPost httpPost;
        String result = null;
        try {
        	// 创建Http Post请求
        	log.info(url+"====================");
        	httpPost = new HttpPost(url);
        	RequestConfig requestConfig = RequestConfig.custom()
        	        .setConnectTimeout(5000).setConnectionRequestTimeout(1000)
        	        .setSocketTimeout(5000).build();
            // 创建请求内容
            String body = JSON.toJSONString(json);
            StringEntity stringEntity = new StringEntity(body, ContentType.APPLICATION_JSON);
            httpPost.setEntity(stringEntity);
            httpPost.setConfig(requestConfig);
            // Any exception here, a timeout or refused connection included, is printed and leaves
            // result null, so a null return means no body was read.
            response = postHttpClient.execute(httpPost);
            // The body is read whatever the status code, so error replies also come back as text.
            result = EntityUtils.toString(response.getEntity(), "UTF-8");
            log.info("回调返回体"+result);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }finally {
            // response stays null when execute failed, so only an obtained response is closed; the
            // client is closed quietly either way.
            if (null != response){
                try {
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            HttpClientUtils.closeQuietly(postHttpClient);
        }
        return result;
    }
}
