/*
 * Parses a server-list response Bundle whose success body is a top-level JSON array, not an
 * object. The code is always set first. On 200 servers becomes a list of ServerInfo, empty when
 * the body is not an array; on other codes the body is read as an object for error_code and
 * error_msg and servers stays null. A ServerListData is returned in every case, never null.
 */
package com.velvovik.cloud.data;

import android.os.Bundle;

import com.velvovik.library.data.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerListData extends BaseData {

    private ArrayList<ServerInfo> servers;

    public static ServerListData fromBundle(Bundle bundle) {
        JSONArray jsonArray = null;
        ServerListData serverListData = new ServerListData();

        serverListData.setCode(bundle.getInt("code"));

        if(serverListData.getCode() == 200){
            try {
                // A failed parse leaves jsonArray null, which selects the empty-list branch below.
                jsonArray = new JSONArray(bundle.getString("response"));
            } catch (Exception e) {
            }

            if (jsonArray != null) {


                ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>() ;

                // Servers are added in array order.
                for (int i = 0; i < jsonArray.length(); i++) {
                    ServerInfo serverInfo = ServerInfo.fromJson(jsonArray.optJSONObject(i));
                    if(serverInfo!=null){
                        servers.add(serverInfo);
                    }
                }

                serverListData.setServers(servers);

            } else {
                serverListData.setServers(new ArrayList<ServerInfo>());
            }
        } else {
            JSONObject json = null;
            try {
                json = new JSONObject(bundle.getString("response"));
            } catch (Exception e) {
            }
            // A non-200 body that is not a JSON object leaves the error fields unset.
            if(json != null){
                serverListData.setErrorCode(json.optInt("error_code"));
                serverListData.setErrorMsg(json.optString("error_msg"));
            }
        }



        return serverListData;
    }


    public ArrayList<ServerInfo> getServers() {
        return servers;
    }

    public void setServers(ArrayList<ServerInfo> servers) {
        this.servers = servers;
    }
}
