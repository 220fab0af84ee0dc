/*
 * Answers message requests from the framework page using the operator, year and set id held in the
 * FrameSession map. The messageId and method parameters pick one of four remote message service
 * calls: mark read, fetch content, count new, or list. Whatever string the call returns is written
 * inside one result element.
 */
package cn.com.braranex.core.www.client.servlet;

import cn.com.braranex.core.www.client.FrameSession;

import com.prirovik.common.Application;
import com.prirovik.common.Config;
import com.prirovik.common.Params;
import com.prirovik.common.dto.ApplicationDTO;
import com.prirovik.common.dto.OperatorDTO;
import com.prirovik.common.remote.Remote;
import com.prirovik.common.www.XmlPrintWriter;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 消息查询的Servlet，以XML形式返回结果
 */
public class MessageServlet extends HttpServlet {

    private static final long serialVersionUID = 5386148708339691133L;

    /**
     * GET is handled exactly like POST, so both verbs take the same parameters.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
        Map session = FrameSession.getSession(request);
        OperatorDTO user = (OperatorDTO)session.get("user_context");
        String appCode = Config.getAttribute("application.code");
        Integer year = (Integer)session.get("current_year");
        Integer setId = (Integer)session.get("current_set_id");

        // The application guid and the two message-auth settings scope the list and count calls to
        // this application.
        ApplicationDTO appDto = Application.getApplicationByCode(appCode);
        Long appGuId = appDto.getGuId();
        String auth = Params.getValue("application.messageauth");
        String type = Params.getValue("application.messageauthtype");

        //messageId不为空，就是查看详情信息
        String messageId = request.getParameter("messageId");
        //readed 表示设置已读
        //count 表示查询新消息，其他表示查询消息列表
        String method = request.getParameter("method");
        String result = null;

        //查看信息详情
        if(messageId != null && !"".equals(messageId)) {
            //设置为已读
            if(method != null && "readed".equals(method)) {
                // Marking as read leaves result null, so the reply is an empty result element. A
                // non-numeric messageId makes new Long throw NumberFormatException before any
                // service call.
                Remote.getRemoteMessageService().saveMessageReaded(appGuId,setId,year,user.getGuId(),new Long(messageId));
            } else {
                //查询信息详情
                result = Remote.getRemoteMessageService().getMessageContent(new Long(messageId));
            }
        } else {
            //查看消息列表
            if(method != null && "count".equals(method)) {
                // Without a messageId, method=count only checks for new messages; any other or
                // missing method gives the full list.
                result = Remote.getRemoteMessageService().checkNewestMessage(appGuId,setId,year,user.getGuId(),auth,type);
            } else {
                result = Remote.getRemoteMessageService().getMessages(appGuId,setId,year,user.getGuId(),auth,type);
            }
        }

        //返回流信息到response中去
        response.setContentType("text/html;charset=GBK");
        // The service string is appended as is, so it must already be XML for the wrapper to
        // parse; for example "<msg/>" gives "<result><msg/></result>".
        XmlPrintWriter out = new XmlPrintWriter(response.getWriter());
        out.append("<result>");
        if(result != null) {
            out.append(result);
        }
        out.append("</result>");
        out.flush();
        out.close();
    }
}
