/*
 * Copies every file under src/main/assets into target/chrome-pages, seeds BackendServer with one
 * user who owns a thread, a reply, a sub-reply, a favourite and a recommended article, then loads
 * several forum pages in headless Chromium and asserts on the DOM it dumps. load() injects a
 * script into each copied page that plays the BBSInterface bridge: it answers host, token and uid,
 * and records every other bridge call as a p element of class call. The assertions can therefore
 * read both the rendered text and the bridge calls from one DOM dump. The token field is shared by
 * post() and load() and must be set by the login before either runs; the last case replaces it
 * with an unknown value to reach the refusal path.
 */
package com.syvovio;

import static org.junit.Assert.assertTrue;

import com.syvovio.backend.BackendServer;
import com.syvovio.backend.Store;
import com.syvovio.backend.area.ThreadArea;

import org.junit.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Checks the forum pages' own script (which Robolectric's WebView doesn't run) in Debian's headless
 * Chromium (apt-get install chromium), against the backend stand-in, with a fake BBSInterface that
 * writes each bridge call into the page. Not part of the test run: {@code mvn -q test
 * -Dtest=ForumPagesInChromium}.
 */
public class ForumPagesInChromium {
    /**
     * Mirror of the whole asset tree, so each copied page resolves its relative scripts and styles
     * from file URLs.
     */
    private static final Path PAGES = Paths.get("target/chrome-pages");
    private BackendServer backend;
    /**
     * Set from the seeded user's login. post() sends it as the Token header and the injected
     * GetToken returns it, so both sides act as the same user.
     */
    private String token;

    private Map<?, ?> post(String path, String json) throws Exception {
        // Returns only the Data member of the JSON reply, which is where the callers find the new
        // record's ID.
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(backend.getBaseUrl() + path))
                .header("Token", token).POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
        // Parsed as a plain Map, so Gson gives numbers as Double and callers convert them with
        // intValue().
        return (Map<?, ?>) BackendServer.GSON.fromJson(answer.body(), Map.class).get("Data");
    }

    /** The page's DOM after its script ran, with the bridge calls it made (LifeRangeJsBridge's if circle). */
    private String load(String page, int uid, boolean circle) throws Exception {
        // Drops the query, so for example "Circle/html/hot.html?ID=3" writes Circle/html/hot.html;
        // the query is put back onto the file URL below.
        Path copy = PAGES.resolve(page.replaceAll("\\?.*", ""));
        // rec(n) builds a function that stores "n(a,b,...)" in calls and appends it as a p.call
        // element, so every bridge call survives into the dump. GetHost strips a trailing slash
        // from the base URL, and GetFileToken exists only when circle is set. On its first call
        // only (window.clicked guard), RefreshState clicks the first .item, clicks and
        // long-presses the first reply's content, then fires the page's refreshAfterRefresh
        // handler.
        String fake = "<head><script>var calls=[];function rec(n){return function(){var a=[].slice.call(arguments);"
                + "calls.push(n+'('+a.join(',')+')');var p=document.createElement('p');p.className='call';p.textContent=calls[calls.length-1];"
                + "document.body.appendChild(p);}}window.BBSInterface={GetHost:function(){return '" + backend.getBaseUrl().replaceAll("/$", "")
                + "'},GetToken:function(){return '" + token + "'},GetMyUid:function(){return " + uid + "}"
                + (circle ? ",GetFileToken:function(){return ''}" : "") + ",RefreshState:function(s){rec('RefreshState')(s);"
                + "if(window.clicked)return;window.clicked=1;var i=document.querySelector('.item');i&&i.click();"
                + "var c=document.querySelector('.reply .content');if(c){c.click();c.dispatchEvent(new MouseEvent('contextmenu'));}"
                + "app.eventHandler('refreshAfterRefresh');}};"
                + "'CheckState DoShowDialog GetSkipView GetSkipDetailByUrlMore ShowImage SetIsFavor DeleteNote DeleteFavor AddSubReplyViewToReply "
                + "OnLongClickCopyAndDel'.split(' ').forEach(function(n){BBSInterface[n]=rec(n)});</script>";
        // Reads the untouched asset rather than the copy, so loading the same page twice never
        // injects the fake twice. String.replace puts the script in place of every literal <head>.
        Files.writeString(copy, Files.readString(Paths.get("src/main/assets").resolve(PAGES.relativize(copy))).replace("<head>", fake));
        // A fresh temporary profile per load keeps state from carrying between pages.
        // --virtual-time-budget=5000 gives the page's timers and requests five seconds of virtual
        // time before --dump-dom prints the serialized DOM to stdout.
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run",
                "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + Files.createTempDirectory("chromium"), "--virtual-time-budget=5000", "--dump-dom",
                copy.toUri() + page.replaceAll("^[^?]*", "")).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Reading to the end blocks until Chromium closes stdout. stderr is discarded so it can't
        // fill a pipe and stall the process.
        return new String(chromium.getInputStream().readAllBytes(), "UTF-8");
    }

    @Test
    public void pagesListAndShowThreadsAndCallTheBridge() throws Exception {
        backend = BackendServer.start();
        // Walks files and directories alike, but copies only files; each copy's parent directory
        // is created on demand.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/assets"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = PAGES.resolve(Paths.get("src/main/assets").relativize(file));
                if (!Files.isDirectory(file)) {
                    Files.createDirectories(copy.getParent());
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The user is written straight into the Store. The thread, reply, sub-reply and favourite
        // then go through the HTTP API with that user's token, so they belong to uid.
        Map<String, Object> user = backend.store.addUser("13900000001", "secret1");
        user.put("NickName", "老王");
        int uid = Store.number(user, "ID");
        // login returns a map whose Token entry is itself a map holding the token string.
        token = (String) ((Map<?, ?>) backend.store.login(uid).get("Token")).get("Token");
        // Pics "7|8" is what the hot page later turns into a first-picture URL with pid=7.
        int tid = ((Number) post("Thread", "{\"CID\":1,\"Title\":\"早睡\",\"Content\":\"十点睡\",\"Pics\":\"7|8\"}").get("ID")).intValue();
        int rid = ((Number) post("Thread/Reply", "{\"TID\":" + tid + ",\"CID\":1,\"Content\":\"同意\"}").get("ID")).intValue();
        post("Thread/Reply/Sub", "{\"TID\":" + tid + ",\"RID\":" + rid + ",\"CID\":1,\"ReplyUID\":" + uid + ",\"RName\":\"老王\",\"Content\":\"好\"}");
        post("Thread/Favor", "{\"ID\":" + tid + ",\"CID\":1}");
        backend.area(ThreadArea.class).recommend(1, "喝水", "每天八杯", uid);
        try {
            String hot = load("Circle/html/hot.html", uid, false);
            // The dump serializes ampersands as &amp;. The expected GetSkipDetailByUrlMore
            // arguments are the detail URL, thread id, category 1, title, pics and content, in
            // that order.
            assertTrue(hot, hot.contains("早睡") && hot.contains("1 回复") && hot.contains("/File?pid=7&amp;key=" + token)
                    && hot.contains("GetSkipDetailByUrlMore(/Circle/html/threadDetail.html?ID=" + tid + "&amp;CID=1," + tid + ",1,早睡,7|8,十点睡)"));
            // Splitting yields three parts exactly when RefreshState(0) occurs twice: on first
            // load and after the refresh the fake script triggers.
            assertTrue(hot, hot.split("RefreshState\\(0\\)").length == 3);
            String comments = load("Community/html/totalComments.html?TID=" + tid + "&CID=1&FromNotify=1", uid, false);
            assertTrue(comments, comments.contains("1楼 老王") && !comments.contains("十点睡") && !comments.contains("SetIsFavor("));
            String index = load("Recommend/html/index.html", uid, false);
            assertTrue(index, index.contains("健康") && index.contains("早睡"));
            String science = load("Recommend/html/science.html", uid, false);
            assertTrue(science, science.contains("喝水") && science.contains("/Recommend/html/detail.html?ID="));
            String detail = load("Circle/html/threadDetail.html?ID=" + tid + "&CID=1", uid, false);
            assertTrue(detail, detail.contains("SetIsFavor(true)") && detail.contains("1楼 老王") && detail.contains("老王 回复 老王：好")
                    && detail.contains("AddSubReplyViewToReply(" + tid + "," + rid + ",-1,-1,老王,1,0)")
                    && detail.contains("OnLongClickCopyAndDel(同意,1," + tid + "," + rid + ",0)"));
            // uid + 1 is not the author. The long-press call's second argument drops from 1 to 0,
            // and the "删除" text must not appear.
            String circleDetail = load("Community/html/threadDetail.html?ID=" + tid + "&CID=1", uid + 1, true);
            assertTrue(circleDetail, circleDetail.contains("OnLongClickCopyAndDel(同意,0," + tid + "," + rid + ",0)") && !circleDetail.contains("删除"));
            String mine = load("Circle/html/userThread.html?UID=" + uid + "&PAGETYPE=1", uid, false);
            assertTrue(mine, mine.contains("早睡") && mine.contains("删除"));
            String kept = load("Circle/html/collection.html", uid, false);
            assertTrue(kept, kept.contains("早睡") && kept.contains("取消收藏"));
            // The backend refuses an unknown token, and the page reports it through CheckState(-2)
            // and RefreshState(1).
            token = "none";
            String refused = load("Circle/html/hot.html", uid, false);
            assertTrue(refused, refused.contains("CheckState(-2)") && refused.contains("RefreshState(1)"));
        } finally {
            // Stops the server even when an assertion fails, so it doesn't outlive the test.
            backend.stop();
        }
    }
}
