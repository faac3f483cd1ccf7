package com.naver.glink.android.sdk.api.request;

import com.android.volley.NetworkResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses an XML body (the upload server's answer) into the response class: the root element's
 * child elements become the fields of the same names, e.g.
 * {@code <item><url>…</url><width>10</width></item>} gives url and width.
 */
public class XmlNetworkResponseParser extends JsonNetworkResponseParser {

    @Override
    JsonElement toJson(NetworkResponse response) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(response.data)).getDocumentElement();
        JsonObject object = new JsonObject();
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                object.addProperty(child.getNodeName(), child.getTextContent().trim());
            }
        }
        return object;
    }
}
