/*
 * Stand-in for the courier app's server (the real one can't be had): a small HTTP server on the
 * JDK's own com.sun.net.httpserver that answers by path, for any host (the app reaches it through
 * the http.proxyHost/http.proxyPort settings). It works from the files in its data folder:
 *   version.txt  the app version it offers        GET  /version.txt        -> "0" + version
 *   rights.txt   lines code,right,user,username,  GET  /right?user=&code=  -> "0" + six fields
 *                userorder,spot,spotname                                     or "1" + reason
 *   uploads/     each record file it received     POST /upload?user=&file= -> "0", or "1" + reason
 * Run: java stubs/server/stubserver/StubServer.java [port] [data folder]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class StubServer {

    public static HttpServer start(int iPort, File oData) throws IOException {
        HttpServer oServer = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
        oServer.createContext("/", oEx -> {
            try {
                reply(oEx, 200, answer(oEx, oData));
            } catch (Exception E) {
                reply(oEx, 500, "1" + E.getMessage());
            }
        });
        oServer.start();
        return oServer;
    }

    static String answer(HttpExchange oEx, File oData) throws IOException {
        Map<String, String> oQuery = query(oEx.getRequestURI().getRawQuery());
        switch (oEx.getRequestURI().getPath()) {
        case "/version.txt":
            File oVersion = new File(oData, "version.txt");
            String sVersion = oVersion.exists() ? Files.readString(oVersion.toPath()).trim() : "";
            return sVersion.isEmpty() ? "1没有版本信息" : "0" + sVersion;
        case "/right":
            String sCode = oQuery.getOrDefault("code", "");
            for (String sLine : Files.readAllLines(new File(oData, "rights.txt").toPath())) {
                int iPos = sLine.indexOf(',');
                if (iPos > 0 && sLine.substring(0, iPos).equals(sCode))
                    return "0" + sLine.substring(iPos + 1).trim();
            }
            return "1认证码无效";
        case "/upload":
            byte[] aBody = oEx.getRequestBody().readAllBytes();
            String sFile = new File(oQuery.getOrDefault("file", "")).getName();
            if (aBody.length == 0 || sFile.isEmpty())
                return "1没有收到数据";
            File oDir = new File(oData, "uploads");
            oDir.mkdirs();
            Files.write(new File(oDir, sFile).toPath(), aBody);
            return "0";
        default:
            throw new IOException("没有这个地址：" + oEx.getRequestURI().getPath());
        }
    }

    static Map<String, String> query(String sQuery) {
        Map<String, String> oMap = new HashMap<>();
        if (sQuery != null)
            for (String sPair : sQuery.split("&")) {
                int iPos = sPair.indexOf('=');
                if (iPos > 0)
                    oMap.put(sPair.substring(0, iPos), URLDecoder.decode(sPair.substring(iPos + 1), StandardCharsets.UTF_8));
            }
        return oMap;
    }

    static void reply(HttpExchange oEx, int iStatus, String sText) throws IOException {
        byte[] aText = sText.getBytes(StandardCharsets.UTF_8);
        oEx.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        oEx.sendResponseHeaders(iStatus, aText.length);
        try (OutputStream oOut = oEx.getResponseBody()) {
            oOut.write(aText);
        }
    }

    public static void main(String[] args) throws IOException {
        int iPort = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File oData = new File(args.length > 1 ? args[1] : "stubs/server/data");
        start(iPort, oData);
        System.out.println("stub server on 127.0.0.1:" + iPort + ", data in " + oData.getAbsolutePath());
    }
}
