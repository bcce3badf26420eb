/*
 * Holds a list of Node objects deserialized with Gson and looks up the node that matches the
 * current network or device. The list comes from a JSONArray, element by element, or from a JSON
 * array string in one step. Lookups search only when User.isCurrentUser() is true, and return null
 * on no match or on any exception. setAllNodesToActualUserId stamps every node with the logged-in
 * user's id.
 */
package com.lanvavik.app.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;
import com.lanvavik.app.utility.NetworkUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class NodeList {

    public NodeList(){

    }

    /**
     * The attribute list.
     */
    private List<Node> list = new ArrayList<Node>();

    /**
     * Each array element is read with getString and parsed on its own. An exception stops the loop
     * but keeps the nodes parsed before it.
     */
    public NodeList(JSONArray jsonArray){

        try {

            Gson gson = new Gson();


            for (int i = 0; i < jsonArray.length(); i ++){

                Node node = gson.fromJson( jsonArray.getString(i), Node.class);

                list.add(node);

            }

            Log.i("TAG","NodeList: "+list.size());

            if(list.size()>0){
                Log.i("TAG","Node"+list.get(0).toString());
            }

        } catch(Exception e){
            Log.e("TAG", e.toString(), e);
        }

    }

    public void setAllNodesToActualUserId(Context context){

        // list can be null after setNodeList(null), or when Gson returns null in the string
        // constructor.
        if(list == null){
            return;
        }

        Integer actualUserId = User.getInstance(context).getUserId();

        for(Node node: list){
            node.setUserId(actualUserId);
        }

    }




    public Node getActualUserNode(String ssid, String bssid, Context context){

        try {

            User user = User.getInstance(context);

            // True when NetworkUtils reports the mobile network type. It gates only the bssid
            // match below.
            Boolean isMobile = (NetworkUtils.getNetworkType(context) == NetworkUtils.mobileNetworkType);

            if(user.isCurrentUser()) {
                // Returns the first node in list order whose ssid equals the given ssid. On a
                // mobile network it also matches a node whose bssid equals the given non-null
                // bssid. A node with a null ssid or bssid throws, which is caught and returns null
                // even if a later node would match.
                for (Node node : list) {

                    if (node.getSsid().equals(ssid)) {
                        return node;
                    }
                    if (bssid != null && node.getBssid().equals(bssid) && isMobile) {
                        return node;
                    }

                }
            }
        } catch(Exception e){
            Log.e("TAG",e.toString());
        }
        return null;
    }

    public Node getActualUserNodeByIMEI(String imei, Context context){
        Log.i("TAG"," getActualUserNodeByIMEI" );

        try {

            User user = User.getInstance(context);

            if (user.isCurrentUser()) {
                for (Node node : list) {


                    // The imei is compared with each node's bssid field, and the first equal node
                    // is returned.
                    if (node.getBssid().equals(imei)) {
                        Log.i("TAG", " getActualUserNodeByIMEI FOUND");
                        return node;
                    }

                }
            }
        } catch(Exception e){
            Log.i("TAG"," getActualUserNodeByIMEI " + e.toString());
        }
        return null;
    }


    public NodeList(String nodeListJson){

        try {

            Type listType = new TypeToken<ArrayList<Node>>() {}.getType();

            Gson gson = new Gson();

            // A null string leaves list as the empty ArrayList. Otherwise Gson replaces list with
            // its parse result.
            if (nodeListJson != null) list = gson.fromJson(nodeListJson, listType);


        } catch(Exception e){
            Log.e("TAG", e.toString());

        }

    }


    public List<Node> getNodeList() {
        return list;
    }

    public void setNodeList(List<Node> nodeList) {
        this.list = nodeList;
    }

    public  Node getNode(int i) {
        return list.get(i);
    }

    @Override
    public String toString(){
        String str = "";

        if(list != null){
            for(Node n: list){
                // Appends each node's toString followed by a blank line, giving an empty string
                // for an empty or null list.
                str += n.toString() + "\n\n";
            }
        }

        return str;
    }



}
