package com.ixderia.sgsdk.tgsdklib.ad;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Price flow from the ad server: the SDKs that bid for a show, each with its floor price.
 */
public class TGSDKADFlow {
    public Map<String, Double> adflow = new HashMap<String, Double>();

    public TGSDKADFlow(JSONObject jo) {
        Iterator<String> it = jo.keys();
        while (it.hasNext()) {
            String name = it.next();
            adflow.put(name, jo.optDouble(name, 0));
        }
    }

    public static class AdFlow {
        public String name;
        public double price;

        public AdFlow(String name, double price) {
            this.name = name;
            this.price = price;
        }
    }
}
