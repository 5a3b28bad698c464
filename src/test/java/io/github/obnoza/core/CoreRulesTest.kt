/*
 * Pure JVM tests of the core protocol pieces: endpoint URL building, the SSE reader, the streaming
 * chunk accumulator, error body parsing, the streaming client over a canned HttpURLConnection, and
 * request sanitizing. Each test feeds fixed text in and checks either the parsed result or which
 * exception comes out: ProtocolException for malformed input, OpenAiException when the provider
 * reports an error.
 */
package io.github.obnoza.core

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules core/ rests on: endpoint forms, SSE framing, chunk reassembly, error bodies, streaming. */
class CoreRulesTest {
    @Test
    fun endpointFormsAndRefusals() {
        // Trims spaces, drops repeated trailing slashes, keeps the port, and does not append the
        // path again when the URL already ends in chat/completions.
        assertEquals("https://h.example/chat/completions", OpenAiClient.chatCompletionsUrl(" https://h.example ").toString())
        assertEquals("https://h.example:8443/v1/chat/completions", OpenAiClient.chatCompletionsUrl("https://h.example:8443/v1//").toString())
        assertEquals("https://h.example/v1/chat/completions", OpenAiClient.chatCompletionsUrl("https://h.example/v1/chat/completions").toString())
        assertEquals("https://h.example/v1/models", OpenAiClient.modelsUrl("https://h.example/v1/").toString())
        // Refused: an empty string, http, no host, user info, a query, a fragment and an unencoded
        // space.
        for (bad in listOf("", "http://h.example/v1", "https:///v1", "https://u:p@h.example/v1",
                "https://h.example/v1?x=1", "https://h.example/v1#f", "https://h.example/a b")) {
            assertThrows(bad, ProtocolException::class.java) { OpenAiClient.chatCompletionsUrl(bad) }
        }
        // Config and the models client also reject a key with a line break, and Config rejects a
        // blank model.
        assertThrows(ProtocolException::class.java) { OpenAiClient.Config("https://h.example", "k\n", "m") }
        assertThrows(ProtocolException::class.java) { OpenAiClient.Config("https://h.example", "k", " ") }
        assertThrows(ProtocolException::class.java) { OpenAiModelsClient("https://h.example", "k\r", 1, 1) }
    }

    @Test
    fun sseFramingLineEndingsAndLimits() {
        // A leading BOM and the comment line are skipped. CR, LF and CRLF all end lines, the space
        // after data: is optional, and several data lines join with a newline.
        val reader = SseReader(StringReader("\uFEFF: comment\r\nevent: delta\rdata: a\ndata:b\r\nid: 7\n\ndata: [DONE] \n\ndata: cut"))
        val first = reader.next()!!
        assertEquals("delta", first.type)
        assertEquals("a\nb", first.data)
        assertEquals("7", first.id)
        // The id carries over to the next event, the type falls back to message, and [DONE] with a
        // trailing space still marks the end.
        val done = reader.next()!!
        assertEquals("message", done.type)
        assertTrue(done.isDone)
        assertEquals("7", done.id)
        assertNull("an event cut off by the end of the stream is dropped", reader.next())
        // Each constructor limit is exceeded on its own while the other two stay generous: the
        // first by a five-character value, the second by two data lines in one event, the third by
        // two events together. The value 1234 under a first limit of 10 passes.
        assertThrows(ProtocolException::class.java) { SseReader(StringReader("data: 12345\n\n"), 4, 100, 100).next() }
        assertThrows(ProtocolException::class.java) { SseReader(StringReader("data: 12\ndata: 34\n\n"), 100, 12, 100).next() }
        assertThrows(ProtocolException::class.java) { SseReader(StringReader("data: 1\n\ndata: 2\n\n"), 100, 100, 12).apply { next() }.next() }
        assertEquals("1234", SseReader(StringReader("data: 1234\n\n"), 10, 100, 100).next()!!.data)
    }

    /**
     * Wraps the given choice objects into one chunk. With no arguments it gives an empty choices
     * array.
     */
    private fun chunk(vararg choices: String) = JSONObject("{\"choices\":[${choices.joinToString(",")}]}")

    @Test
    fun accumulatorReassemblesTextAndToolCalls() {
        val acc = ChatCompletionAccumulator()
        // Choices may arrive out of order and interleaved; the result lists them by index.
        acc.accept(chunk("""{"index":1,"delta":{"role":"assistant","content":"B"}}""", """{"index":0,"delta":{"content":"Hel"}}"""))
        // Tool call id, name and arguments are concatenated across chunks for the same tool index:
        // call_ plus 1, get_ plus time, {"a" plus :1}.
        acc.accept(chunk("""{"index":0,"delta":{"content":"lo","tool_calls":[{"index":0,"id":"call_","type":"function","function":{"name":"get_","arguments":"{\"a\""}}]}}"""))
        acc.accept(chunk("""{"index":0,"delta":{"tool_calls":[{"index":0,"id":"1","function":{"name":"time","arguments":":1}"}}]},"finish_reason":"tool_calls"}"""))
        // Repeating the same finish reason for index 0 is accepted. A different finish reason is
        // refused further down.
        acc.accept(chunk("""{"index":1,"delta":{},"finish_reason":"stop"}""", """{"index":0,"delta":{},"finish_reason":"tool_calls"}"""))
        val result = acc.complete()
        assertTrue(result.done)
        assertEquals(listOf(0, 1), result.choices.map { it.index })
        assertEquals("Hello", result.choices[0].content)
        assertEquals("B", result.choices[1].content)
        assertEquals("assistant", result.choices[1].role)
        val call = result.choices[0].toolCalls.single()
        assertEquals(listOf("call_1", "get_time", "{\"a\":1}"), listOf(call.id, call.name, call.arguments))
        // Once complete has run, both accepting more and completing again throw.
        assertThrows(ProtocolException::class.java) { acc.accept(chunk()) }
        assertThrows(ProtocolException::class.java) { acc.complete() }
    }

    @Test
    fun accumulatorRefusesBrokenStreams() {
        // Each case runs on a fresh accumulator. The limit caps total content, so 5 plus 6
        // characters against a limit of 10 fails.
        fun refuses(vararg chunks: String, complete: Boolean = false, limit: Long = 1000) {
            val acc = ChatCompletionAccumulator(limit)
            assertThrows(chunks.joinToString(), ProtocolException::class.java) {
                chunks.forEach { acc.acceptData(it) }
                if (complete) acc.complete()
            }
        }
        refuses("{\"choices\":{}}")
        refuses("not json")
        // The index must be a whole number and content a string. The role is fixed once set, and
        // nothing may follow a finish.
        refuses("""{"choices":[{"index":"0","delta":{}}]}""")
        refuses("""{"choices":[{"index":0.5,"delta":{}}]}""")
        refuses("""{"choices":[{"index":0,"delta":{"content":1}}]}""")
        refuses("""{"choices":[{"index":0,"delta":{"role":"assistant"}}]}""", """{"choices":[{"index":0,"delta":{"role":"user"}}]}""")
        refuses("""{"choices":[{"index":0,"delta":{},"finish_reason":"stop"}]}""", """{"choices":[{"index":0,"delta":{"content":""}}]}""")
        refuses("""{"choices":[{"index":0,"delta":{},"finish_reason":"stop"}]}""", """{"choices":[{"index":0,"delta":{},"finish_reason":"length"}]}""")
        // The legacy function_call field and tool types other than function are refused.
        refuses("""{"choices":[{"index":0,"delta":{"function_call":{}}}]}""")
        refuses("""{"choices":[{"index":0,"delta":{"tool_calls":[{"index":0,"type":"code"}]}}]}""")
        refuses("""{"choices":[{"index":0,"delta":{"content":"12345"}}]}""", """{"choices":[{"index":0,"delta":{"content":"123456"}}]}""", limit = 10)
        // complete fails with no choices, with a choice never finished, and with a finished tool
        // call that holds only an id.
        refuses("""{"choices":[]}""", complete = true)
        refuses("""{"choices":[{"index":0,"delta":{"content":"x"}}]}""", complete = true)
        refuses("""{"choices":[{"index":0,"delta":{"tool_calls":[{"index":0,"id":"c"}]},"finish_reason":"tool_calls"}]}""", complete = true)
        // 65 choices, indexes 0 to 64, exceed the allowed count.
        refuses((0..64).joinToString(",", "{\"choices\":[", "]}") { """{"index":$it,"delta":{}}""" })
        // A top-level error object becomes OpenAiException rather than a protocol error.
        assertThrows(OpenAiException::class.java) { ChatCompletionAccumulator().acceptData("""{"error":{"message":"quota"}}""") }
    }

    @Test
    fun errorBodiesGiveStatusMessageTypeAndCode() {
        // Message, type and code come from the nested error object, and the numeric code comes
        // back as the string 42.
        val nested = OpenAiException.fromJson(429, JSONObject("""{"error":{"message":"slow down","type":"rate","code":42}}"""))
        assertEquals(listOf<Any?>(429, "slow down", "rate", "42"), listOf(nested.statusCode, nested.message, nested.errorType, nested.errorCode))
        // A non-string message falls back to HTTP plus the status, and a JSON null type reads as
        // null. With status 0 and no message, the streaming-error text is used.
        val root = OpenAiException.fromJson(500, JSONObject("""{"message":7,"type":null}"""))
        assertEquals("HTTP 500", root.message)
        assertNull(root.errorType)
        assertEquals("Provider reported a streaming error", OpenAiException.fromJson(0, JSONObject("{}")).message)
        // A 600-character message is cut to 513 characters.
        assertEquals(513, OpenAiException.fromJson(400, JSONObject().put("message", "x".repeat(600))).message!!.length)
    }

    /** A connection that answers with a fixed status, content type and body. */
    private class Canned(private val status: Int, private val type: String, private val body: String) :
        HttpURLConnection(URL("https://h.example/v1/chat/completions")) {
        /**
         * Collects the request body so the test can read what the client sent.
         */
        val sent = ByteArrayOutputStream()
        override fun connect() {}
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getOutputStream(): OutputStream = sent
        override fun getResponseCode() = status
        override fun getContentType() = type
        override fun getInputStream(): InputStream = ByteArrayInputStream(body.toByteArray())
        /**
         * An empty body gives a null error stream, a case HttpURLConnection allows.
         */
        override fun getErrorStream(): InputStream? = if (body.isEmpty()) null else getInputStream()
    }

    /**
     * Builds a client whose connection factory returns the canned connection. It sends one user
     * message and streams with a callback that does nothing, returning the completed result.
     */
    private fun stream(connection: Canned) = OpenAiClient(OpenAiClient.Config("https://h.example/v1", "k", "m")) { connection }
        .newCall(JSONObject().put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "hi"))))
        .stream { _, _ -> }

    @Test
    fun streamingRefusesWhatIsNotACompleteEventStream() {
        // Content-type matching ignores case and parameters. The sent body carries stream true and
        // the config's model.
        val ok = Canned(200, "Text/Event-Stream; charset=utf-8", "data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"hi\"},\"finish_reason\":\"stop\"}]}\n\ndata: [DONE]\n\n")
        assertEquals("hi", stream(ok).choices.single().content)
        val sent = JSONObject(ok.sent.toString())
        assertEquals(true, sent.getBoolean("stream"))
        assertEquals("m", sent.getString("model"))
        // Non-2xx answers become OpenAiException with that status, whether the body is a JSON
        // error or absent.
        assertEquals(401, assertThrows(OpenAiException::class.java) { stream(Canned(401, "application/json", "{\"error\":{\"message\":\"bad key\"}}")) }.statusCode)
        assertEquals(502, assertThrows(OpenAiException::class.java) { stream(Canned(502, "text/html", "")) }.statusCode)
        // A 200 JSON error body still raises OpenAiException with status 200. JSON without an
        // error, or a stream that ends without a finished choice, is a protocol error.
        assertEquals(200, assertThrows(OpenAiException::class.java) { stream(Canned(200, "application/json", "{\"error\":{}}")) }.statusCode)
        assertThrows(ProtocolException::class.java) { stream(Canned(200, "application/json", "{}")) }
        assertThrows(ProtocolException::class.java) { stream(Canned(200, "text/event-stream", "data: {\"choices\":[]}\n\n")) }
        // An SSE event named error raises OpenAiException with status 0, while another unknown
        // event type such as ping is refused.
        assertEquals(0, assertThrows(OpenAiException::class.java) { stream(Canned(200, "text/event-stream", "event: error\ndata: {\"message\":\"boom\"}\n\n")) }.statusCode)
        assertThrows(ProtocolException::class.java) { stream(Canned(200, "text/event-stream", "event: ping\ndata: 1\n\n")) }
    }

    @Test
    fun requestCopiesValidateAndSanitizeKeepsStandardFields() {
        val body = JSONObject().put("messages", JSONArray().put(JSONObject().put("role", "user")))
            .put("model", "old").put("stream", true).put("temperature", 0.2).put("enable_thinking", true)
        // Sanitize drops non-standard fields such as enable_thinking, sets model and stream, and
        // leaves the input object unchanged.
        val clean = ChatRequestSanitizer.sanitize(body, "new", false)
        assertEquals(setOf("messages", "model", "stream", "temperature"), clean.keys().asSequence().toSet())
        assertEquals("new", clean.getString("model"))
        assertFalse(clean.getBoolean("stream"))
        assertEquals("old", body.getString("model"))
        // Empty messages, a blank model and a null body are all refused.
        assertThrows(ProtocolException::class.java) { ChatRequestSanitizer.sanitize(JSONObject().put("messages", JSONArray()), "m", true) }
        assertThrows(ProtocolException::class.java) { OpenAiRequest.copyForChat(body, " ", true) }
        assertThrows(ProtocolException::class.java) { OpenAiRequest.copyForChat(null, "m", true) }
    }
}
