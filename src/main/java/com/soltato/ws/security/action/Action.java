package com.soltato.ws.security.action;

import com.soltato.ws.security.WSSecurityException;
import com.soltato.ws.security.handler.RequestData;
import com.soltato.ws.security.handler.WSHandler;

import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Document;

/**
 * <br>Action : WS-Security publish protocol 가공 추상클래스
 * <p>
 * @see
 * <br>
 <pre>
 - Class name     : Action
 - Description    : 메시지를 가공할 목적을 기반으로 받은 메시지를 수신응답하고 보낼 메시지를 생성한다.
 - Modify history :
 </pre>
 */
public interface Action {
    public void execute(WSHandler handler,
                        int actionToDo,
                        Document doc,
                        RequestData reqData)
            throws WSSecurityException, NoSuchAlgorithmException;
}
