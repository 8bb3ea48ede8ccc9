/*
 * TimestampAction builds a WS-Security timestamp into the outgoing document. It takes its settings
 * from the request data and its lifetime from the handler, then attaches the timestamp to the
 * security header held by the request data.
 */
package com.soltato.ws.security.action;

import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.handler.RequestData;
import com.soltato.ws.security.handler.WSHandler;
import com.soltato.ws.security.message.WSSecTimestamp;

import org.w3c.dom.Document;

/**
 * <br>TimestampAction
 * <p>
 * @see
 * <br>
 <pre>
 - Class name     : TimestampAction
 - Description    : TIMESTAMP EXPIRES, CREATED 지정을 담당한다.
 - Modify history :
 </pre>
 */
public class TimestampAction implements Action {

    /**
     * The actionToDo argument is not read; the timestamp depends only on the handler, the document
     * and the request data.
     */
    public void execute(WSHandler handler,
                        int actionToDo,
                        Document doc,
                        RequestData reqData)
            throws WSSecurityException {
        WSSecTimestamp timeStampBuilder = new WSSecTimestamp();

        // The configuration must be set before build so the builder uses the request's WS-Security
        // settings.
        timeStampBuilder.setWsConfig(reqData.getWssConfig());

        // The handler derives the lifetime from the request data, and that value becomes the
        // timestamp's time-to-live before build adds the element to the security header.
        int expires = handler.decodeTimeToLive(reqData);
        timeStampBuilder.setTimeToLive(expires);
        timeStampBuilder.build(doc, reqData.getSecHeader());
    }

}
