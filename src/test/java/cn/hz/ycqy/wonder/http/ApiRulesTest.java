/*
 * Checks the rules the app's HTTP layer applies to every call. A throwaway JDK HttpServer captures
 * the raw query and body of an upload so the sign parameter can be recomputed. RsaVerifier is
 * exercised with a freshly generated key pair, and TLS hostname checking goes through TestServer.
 * The result transformers are checked by collecting subscriber callbacks and EventBus events into
 * one ordered list. tearDown stops the server, unregisters from EventBus and resets RxJava hooks,
 * so each test starts with no capture server and default schedulers.
 */
package cn.hz.ycqy.wonder.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import cn.hz.ycqy.wonder.bean.UploadTicket;
import cn.hz.ycqy.wonder.event.DataErrorEvent;
import cn.hz.ycqy.wonder.TestServer;
import cn.hz.ycqy.wonder.http.api.SystemApi;
import cn.hz.ycqy.wonder.http.api.VersionApi;
import cn.hz.ycqy.wonder.network.ConfigStore;
import cn.hz.ycqy.wonder.network.RetrofitProviderImpl;
import cn.hz.ycqy.wonder.network.SharedPrefsConfig;
import cn.hz.ycqy.wonder.util.Md5Utils;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Observable;
import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/** The rules every API call rests on: request signing, the handshake's RSA proof, result unwrapping. */
@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
    private HttpServer server;
    /**
     * Written by the server's handler thread and read after toBlocking has returned the reply.
     */
    private String query;
    private String body;
    /**
     * Subscriber values, failures and bus events in arrival order, so their relative order can be
     * asserted.
     */
    private final List<Object> events = new ArrayList<>();

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        EventBus.getDefault().unregister(this);
        RxJavaHooks.reset();
    }

    @Test
    public void requestIsSignedOverMethodPathSortedParamsBodyAndSecret() throws Exception {
        // The signed string joins with &: method, path, the query params sorted by name
        // (contentType, page, session, ts), the body's MD5 and the secret. It is then hashed with
        // MD5. With ts 1000, for example, it reads
        // POST&/w/show/v1/upload&contentType=image/png&page=1&session=sess-1&ts=1000&md5(body)&s3cret.
        Map<String, String> params = upload("s3cret");
        String bodyMd5 = Md5Utils.md5(body);
        String expected = Md5Utils.md5("POST&/w/show/v1/upload&contentType=image/png&page=1&session=sess-1&ts="
                + params.get("ts") + "&" + bodyMd5 + "&s3cret");
        assertEquals("sess-1", params.get("session"));
        assertEquals(expected, params.get("sign"));
    }

    @Test
    public void signIsEmptyWithoutSecret() throws Exception {
        Map<String, String> params = upload("");
        // With an empty secret, sign is sent as an empty value while session is still sent.
        assertEquals("", params.get("sign"));
        assertEquals("sess-1", params.get("session"));
    }

    @Test
    public void rsaProofVerifiesOnlyWithMatchingSecretAndKeyHost() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The proof is the secret encrypted with the private key; it must verify under the public
        // key for that secret only, and fail for any other.
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        String chiper = Base64.encodeToString(cipher.doFinal("secret-1".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);

        RsaVerifier verifier = RsaVerifier.getInstance();
        assertTrue(verifier.verify(publicKey, chiper, "secret-1"));
        assertFalse(verifier.verify(publicKey, chiper, "secret-2"));
        // The key endpoint is accepted only under the expected host name, not under another
        // domain.
        assertTrue(verifier.isValidHost("http://key.app.example:17081/w/slb/v1/key"));
        assertFalse(verifier.isValidHost("http://key.other.example:17081/w/slb/v1/key"));
    }

    @Test
    public void tlsCertificateMustNameTheHost() throws Exception {
        TestServer.start();
        ConfigStore store = SharedPrefsConfig.getInstance(RuntimeEnvironment.getApplication());
        RequestBody body = new ParamsBuilder().put("version", "0.1.5").build();
        // both names lead to the stub server, whose certificate names the first only
        RetrofitProviderImpl.getInstance(store).createRetrofit("https://api.primary-host.example:17080/")
                .create(VersionApi.class).checkVersion(body).toBlocking().first();
        try {
            RetrofitProviderImpl.getInstance(store).createRetrofit("https://m.app.example:17080/")
                    .create(VersionApi.class).checkVersion(body).toBlocking().first();
            // Reaching this line means the second host name was accepted.
            fail("connected to a host that the certificate does not name");
        } catch (RuntimeException e) {
            // toBlocking rethrows as a RuntimeException; its cause must be the hostname mismatch.
            // The message shows the actual exception when the check fails.
            assertTrue(String.valueOf(e), e.getCause() instanceof SSLPeerUnverifiedException);
        }
    }

    @Test
    public void resultTransformerUnwrapsRetZeroAndFailsOtherwise() {
        // The immediate scheduler makes each subscribe below run synchronously, and idling the
        // main looper then delivers anything posted to the main thread.
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        EventBus.getDefault().register(this);

        subscribe(result(0, "payload"));
        subscribe(result(131076, "not registered"));
        subscribe(result(2, "session expired"));
        shadowOf(Looper.getMainLooper()).idle();

        // ret 0 unwraps to its payload. 131076 fails with its code and posts no event. 2 posts a
        // DataErrorEvent before failing, which accounts for four entries.
        assertEquals("payload", events.get(0));
        assertEquals(131076, ((DataRuntimeException) events.get(1)).code);
        assertTrue(events.get(2) instanceof DataErrorEvent);
        assertEquals(2, ((DataRuntimeException) events.get(3)).code);
        assertEquals(4, events.size());
    }

    @Subscribe
    public void onDataError(DataErrorEvent event) {
        events.add(event);
    }

    private void subscribe(Result<String> result) {
        // Success and failure both append to events, so the test sees which path each result took.
        Observable.just(result).compose(RxHelper.<String>resultTransformer()).subscribe(new ApiSubscriber<String>() {
            @Override
            public void onNext(String entity) {
                events.add(entity);
            }

            @Override
            public void onFailure(Throwable throwable) {
                events.add(throwable);
            }
        });
    }

    private static Result<String> result(int ret, String value) {
        Result<String> result = new Result<>();
        result.ret = ret;
        result.msg = value;
        // Only a zero ret carries a result; msg is set in every case.
        result.result = ret == 0 ? value : null;
        return result;
    }

    /** Posts an upload request through the app's Retrofit and returns the query the server got. */
    private Map<String, String> upload(String secret) throws Exception {
        // Port 0 lets the system choose a free port, which is then written into the store as the
        // HTTP host.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A fixed ret 0 reply with url u, which rawResultTransformer must unwrap into the
            // UploadTicket.
            byte[] reply = "{\"ret\":0,\"result\":{\"url\":\"u\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        ConfigStore store = SharedPrefsConfig.getInstance(RuntimeEnvironment.getApplication());
        store.setHttpHost("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        store.setSession("sess-1");
        // The session and secret must be set before the request is built, since they feed the
        // query's session and sign parameters.
        store.setSecret(secret);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), "{\"tags\":[]}");
        UploadTicket reply = RetrofitProviderImpl.getInstance(store).getRetrofit().create(SystemApi.class)
                .uploadShow("/w/show/v1/upload?page=1", "image/png", requestBody)
                .compose(RxHelper.<UploadTicket>rawResultTransformer())
                .toBlocking().first();
        assertEquals("u", reply.url);
        assertEquals("{\"tags\":[]}", body);

        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            // The limit of 2 keeps any = inside a value; values are then URL-decoded so they
            // compare with the plain strings.
            String[] kv = pair.split("=", 2);
            params.put(kv[0], java.net.URLDecoder.decode(kv[1], "UTF-8"));
        }
        return params;
    }
}
