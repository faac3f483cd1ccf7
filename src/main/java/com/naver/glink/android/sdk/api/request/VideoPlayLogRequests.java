package com.naver.glink.android.sdk.api.request;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.naver.glink.android.sdk.SdkContext;
import com.naver.glink.android.sdk.api.Response;
import com.naver.glink.android.sdk.configure.SdkBuildPhase;

import java.util.HashMap;
import java.util.Map;

/**
 * PlayLog 전송 API 요청정보 생성 모음<br />
 */
public class VideoPlayLogRequests {
    /**
     * No fields are read beyond those of Response.
     */
    public static class PlayLogResponse extends Response {
    }

    /**
     * 비디오 재생 로그 전송
     *
     * @param vid 재생한 비디오 id
     * @return 재생 로그 서버가 설정되지 않았으면 null
     */
    public static Request<PlayLogResponse> sendPlayLogRequest(final String vid) {
        Map<String, String> parameters = defaultParameters();
        parameters.put("pt", "plug_a");
        parameters.put("inout", "in");
        parameters.put("os", "android");
        parameters.put("stp", "0");
        parameters.put("vt", "");
        parameters.put("cc", "");
        parameters.put("pv", "2.0.0");
        // Build.MODEL and Build.VERSION.RELEASE are read on every call.
        parameters.put("d", Build.MODEL);
        parameters.put("osv", String.valueOf(Build.VERSION.RELEASE));
        parameters.put("vid", vid);

        // The whole map, sid included, is serialized before wrapping, so the server receives only
        // the single "p" key.
        Gson gson = new GsonBuilder().create();
        String playLog = gson.toJson(parameters);

        // 로그 전체를 JSON 문자열로 "p" 파라미터 하나에 담아 보낸다.
        Map<String, String> param = new HashMap<>();
        param.put("p", playLog);

        // This returns null when playLogHost is unset, so callers must check before executing.
        return post("/pc.nhn", param, PlayLogResponse.class);
    }

    /**
     * Default GET Method
     *
     * @param path          상대경로 (host명 제외)
     * @param parameters    GET 요청에 필요한 파라미터
     * @param responseClass Response를 parsing할 class
     * @param <T>           Response 반환형
     * @return request
     */
    private static <T extends Response> Request<T> get(String path, Map<String, String> parameters,
                                                       Class<T> responseClass) {
        return request(Request.Method.GET, path, parameters, responseClass);
    }

    /**
     * Default POST Method
     *
     * @param path          상대경로 (host명 제외)
     * @param parameters    POST 요청에 필요한 파라미터
     * @param responseClass Response를 parsing할 class
     * @param <T>           Response 반환형
     * @return request
     */
    private static <T extends Response> Request<T> post(String path, Map<String, String> parameters,
                                                        Class<T> responseClass) {
        return request(Request.Method.POST, path, parameters, responseClass);
    }

    /**
     * @param requestMethod HTTP 메서드 ({@link Request.Method})
     * @param path          상대경로 (host명 제외)
     * @param parameters    요청에 필요한 파라미터
     * @param responseClass Response를 parsing할 class
     * @param <T>           Response 반환형
     * @return request, 재생 로그 서버가 설정되지 않았으면 null
     */
    private static <T extends Response> Request<T> request(int requestMethod, String path,
                                                           Map<String, String> parameters, Class<T> responseClass) {
        // With no play-log host configured, no request is built and null is returned instead of
        // throwing.
        if (SdkContext.getInstance().hosts.playLogHost == null) {
            return null;
        }
        Builders.Builder builder = Builders.VideoPlayLogBuilder(requestMethod, SdkContext.getInstance().hosts.playLogHost, path,
                parameters, null, responseClass);
        return new Request<>(builder, 10000);
    }

    /**
     * 공통적으로 필요한 queryParam은 여기서 정의한다.
     *
     * @return queryParams
     */
    static Map<String, String> defaultParameters() {
        Map<String, String> parameters = new HashMap<>();
        // sid is always present and is the only default parameter. Its value depends on the build
        // phase.
        parameters.put("sid", String.valueOf(getServiceId()));
        return parameters;
    }

    private static int getServiceId() {
        // DEV builds use a different service id from all other build phases.
        return SdkContext.getInstance().buildPhase == SdkBuildPhase.DEV ? 22027
                : 2027;
    }
}
