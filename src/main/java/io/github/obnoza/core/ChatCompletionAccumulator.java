/*
 * Reassembles streamed chat-completion chunks into per-choice text, refusal, role, finish reason
 * and tool calls. Callers feed chunks in arrival order through accept or acceptData, then call
 * complete once when the stream ends. Each call returns a fresh Snapshot copied from the mutable
 * ChoiceState and ToolState objects held in index-ordered maps. One character counter shared by
 * every appended fragment enforces the size limit. The done flag makes completion a one-way state:
 * after complete succeeds, every later accept or complete fails.
 */
package io.github.obnoza.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reassembles OpenAI-compatible streaming chat-completion chunks into the same
 * shape as a non-streaming response.
 */
public final class ChatCompletionAccumulator {

    /**
     * Default limit of 8 × 1024 × 1024 = 8,388,608 characters. It counts Java chars, not bytes,
     * summed over every fragment of every choice and tool call.
     */
    private static final long DEFAULT_MAX_ACCUMULATED_CHARS = 8L * 1024L * 1024L;

    /**
     * Caps how many distinct choice indexes, and tool indexes per choice, may appear. A repeated
     * index reuses its existing entry and does not count again.
     */
    private static final int MAX_CHOICES = 64;
    private static final int MAX_TOOL_CALLS = 64;

    /**
     * A TreeMap keyed by the wire index, so snapshots list choices in ascending index order even
     * when chunks for different choices arrive interleaved.
     */
    private final Map<Integer, ChoiceState> choices = new TreeMap<>();
    private final long maxAccumulatedChars;
    /**
     * Running total kept by append across all StringBuilders of all choices and tools; it is never
     * reset.
     */
    private long accumulatedChars;
    /**
     * Set only by a successful complete(); afterwards accept and complete both throw
     * ProtocolException.
     */
    private boolean done;

    public ChatCompletionAccumulator() {
        this(DEFAULT_MAX_ACCUMULATED_CHARS);
    }

    /**
     * A zero or negative limit is rejected, because append would then fail on the first non-empty
     * fragment.
     */
    public ChatCompletionAccumulator(long maxAccumulatedChars) {
        if (maxAccumulatedChars < 1L) {
            throw new IllegalArgumentException("Limit must be positive");
        }
        this.maxAccumulatedChars = maxAccumulatedChars;
    }

    /** Parses one SSE JSON payload and incorporates it into the accumulator. */
    public Snapshot acceptData(String jsonData) throws ProtocolException, OpenAiException {
        // Wraps a JSON syntax failure in ProtocolException, so callers see one failure type. On
        // success it returns the same snapshot accept returns.
        try {
            return accept(new JSONObject(jsonData));
        } catch (JSONException exception) {
            throw new ProtocolException("Invalid JSON in SSE data", exception);
        }
    }

    /** Incorporates one already-parsed completion chunk. */
    public Snapshot accept(JSONObject chunk) throws ProtocolException, OpenAiException {
        // Chunks must arrive before completion; a late chunk is a protocol failure, not ignored.
        if (done) {
            throw new ProtocolException("Received a chunk after stream completion");
        }
        if (chunk == null) {
            throw new ProtocolException("Missing completion chunk");
        }
        // An in-band error object becomes an OpenAiException with status 0, because no HTTP status
        // applies to a single chunk.
        if (chunk.has("error") && !chunk.isNull("error")) {
            throw OpenAiException.fromJson(0, chunk);
        }
        // A missing choices key also fails, since opt returns null, which is not a JSONArray. An
        // empty array is accepted and changes nothing.
        Object choicesNode = chunk.opt("choices");
        if (!(choicesNode instanceof JSONArray)) {
            throw new ProtocolException("Chunk choices must be an array");
        }
        JSONArray choiceItems = (JSONArray) choicesNode;
        for (int position = 0; position < choiceItems.length(); position++) {
            Object choiceNode = choiceItems.opt(position);
            if (!(choiceNode instanceof JSONObject)) {
                throw new ProtocolException("Choice must be an object");
            }
            JSONObject choiceObject = (JSONObject) choiceNode;
            // The wire index, not the array position, identifies the choice. Fragments for index 1
            // therefore join even if index 1 appears at different positions in different chunks.
            int index = index(choiceObject, "index");
            ChoiceState choice = choices.get(index);
            if (choice == null) {
                // The cap is checked only before creating a new entry, so continuing an existing
                // choice never fails here.
                if (choices.size() >= MAX_CHOICES) {
                    throw new ProtocolException("Too many completion choices");
                }
                choice = new ChoiceState(index);
                choices.put(index, choice);
            }
            JSONObject delta = choiceObject.optJSONObject("delta");
            if (delta == null) {
                throw new ProtocolException("Choice delta must be an object");
            }
            // An empty delta after finishing is allowed, for example a repeat of
            // {"delta":{},"finish_reason":"stop"}. Any key, even "content":"", is rejected.
            if (choice.finishReason != null && delta.length() > 0) {
                throw new ProtocolException("Received delta after choice finished");
            }
            String role = optionalString(delta, "role");
            if (role != null) {
                if (choice.role != null && !choice.role.equals(role)) {
                    throw new ProtocolException("Choice role changed");
                }
                choice.role = role;
            }
            // Absent or null fields are skipped by append. Present fragments are concatenated in
            // arrival order, and each counts toward the shared size limit.
            append(choice.content, optionalString(delta, "content"));
            append(choice.refusal, optionalString(delta, "refusal"));
            if (delta.has("function_call") && !delta.isNull("function_call")) {
                throw new ProtocolException("Legacy function_call is unsupported; use tool_calls");
            }
            if (delta.has("tool_calls") && !delta.isNull("tool_calls")) {
                Object calls = delta.opt("tool_calls");
                if (!(calls instanceof JSONArray)) {
                    throw new ProtocolException("tool_calls must be an array");
                }
                acceptTools(choice, (JSONArray) calls);
            }
            // finish_reason is read after the delta is applied, so one chunk may carry both the
            // last text and the finish reason. Repeating the same value is accepted; a different
            // one fails.
            String finishReason = optionalString(choiceObject, "finish_reason");
            if (finishReason != null) {
                if (choice.finishReason != null && !choice.finishReason.equals(finishReason)) {
                    throw new ProtocolException("Choice finish_reason changed");
                }
                choice.finishReason = finishReason;
            }
        }
        // The snapshot covers all choices, not only those touched by this chunk.
        return snapshot();
    }

    /**
     * Each entry names its own tool index. Fragments for that index, spread over any number of
     * chunks, are appended to the same ToolState.
     */
    private void acceptTools(ChoiceState choice, JSONArray calls) throws ProtocolException {
        for (int position = 0; position < calls.length(); position++) {
            Object node = calls.opt(position);
            if (!(node instanceof JSONObject)) {
                throw new ProtocolException("Tool call must be an object");
            }
            JSONObject deltaCall = (JSONObject) node;
            int index = index(deltaCall, "index");
            ToolState tool = choice.tools.get(index);
            if (tool == null) {
                if (choice.tools.size() >= MAX_TOOL_CALLS) {
                    throw new ProtocolException("Too many tool calls");
                }
                tool = new ToolState(index);
                choice.tools.put(index, tool);
            }
            String type = optionalString(deltaCall, "type");
            // An absent type passes, so later fragments need not repeat it. Any value other than
            // "function" is rejected.
            if (type != null && !"function".equals(type)) {
                throw new ProtocolException("Unsupported tool call type");
            }
            // id is concatenated fragment by fragment, like name and arguments.
            append(tool.id, optionalString(deltaCall, "id"));
            // A present function value that is not an object, such as a string, fails rather than
            // being ignored.
            if (deltaCall.has("function") && !deltaCall.isNull("function")) {
                JSONObject function = deltaCall.optJSONObject("function");
                if (function == null) {
                    throw new ProtocolException("Tool function must be an object");
                }
                append(tool.name, optionalString(function, "name"));
                append(tool.arguments, optionalString(function, "arguments"));
            }
        }
    }

    /** Marks the provider stream as explicitly complete after [DONE]. */
    public Snapshot complete() throws ProtocolException {
        // Every check runs before done is set. A failed completion therefore leaves the
        // accumulator open, and further chunks may still be accepted.
        if (done) {
            throw new ProtocolException("Duplicate stream completion");
        }
        if (choices.isEmpty()) {
            throw new ProtocolException("Stream completed without choices");
        }
        // Every choice seen must have finished. Some choices having finish reasons is not enough.
        for (ChoiceState choice : choices.values()) {
            if (choice.finishReason == null) {
                throw new ProtocolException("Stream completed without finish_reason");
            }
            for (ToolState tool : choice.tools.values()) {
                // Arguments may be empty; only an empty id or name makes a tool call incomplete.
                if (tool.id.length() == 0 || tool.name.length() == 0) {
                    throw new ProtocolException("Stream completed with an incomplete tool call");
                }
            }
        }
        done = true;
        return snapshot();
    }

    /**
     * Builds a new copy on every call, so its cost grows with the accumulated text.
     */
    public Snapshot snapshot() {
        return new Snapshot(choices, done);
    }

    /**
     * The counter is raised before the check. With a limit of 10, appending 6 and then 5
     * characters gives a total of 11, so the call throws and the 5 characters are not appended.
     */
    private void append(StringBuilder target, String value) throws ProtocolException {
        if (value == null) {
            return;
        }
        accumulatedChars += value.length();
        if (accumulatedChars > maxAccumulatedChars) {
            throw new ProtocolException("Completion exceeds size limit");
        }
        target.append(value);
    }

    /**
     * An absent field and JSON null both give null. Numbers and booleans are rejected rather than
     * converted to text.
     */
    private static String optionalString(JSONObject object, String field) throws ProtocolException {
        Object value = object.opt(field);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (!(value instanceof String)) {
            throw new ProtocolException(field + " must be a string");
        }
        return (String) value;
    }

    /**
     * Only JSON numbers pass, so the string "3" fails. 3 and 3.0 give 3, while 3.5, -1, 70000 and
     * NaN are rejected.
     */
    private static int index(JSONObject object, String field) throws ProtocolException {
        Object value = object.opt(field);
        if (!(value instanceof Number)) {
            throw new ProtocolException(field + " must be an integer");
        }
        double raw = ((Number) value).doubleValue();
        if (!Double.isFinite(raw) || raw < 0 || raw > 65_535 || raw != Math.floor(raw)) {
            throw new ProtocolException(field + " is out of range");
        }
        return (int) raw;
    }

    /** Immutable view of the accumulated completion. */
    public static final class Snapshot {
        public final List<Choice> choices;
        public final boolean done;

        /**
         * Choices are copied in the source map's iteration order, which is ascending index for the
         * TreeMap passed by snapshot().
         */
        Snapshot(Map<Integer, ChoiceState> source, boolean done) {
            List<Choice> copy = new ArrayList<>();
            for (ChoiceState choice : source.values()) {
                copy.add(new Choice(choice));
            }
            this.choices = Collections.unmodifiableList(copy);
            this.done = done;
        }
    }

    /** Accumulated content for one completion choice. */
    public static final class Choice {
        public final int index;
        /**
         * role is null if no delta ever carried one. content and refusal are empty strings when
         * nothing was received.
         */
        public final String role;
        public final String content;
        public final String refusal;
        public final String finishReason;
        public final List<ToolCall> toolCalls;

        /**
         * Converting each builder to a String here freezes the values, so later accepts do not
         * change an existing snapshot.
         */
        Choice(ChoiceState source) {
            this.index = source.index;
            this.role = source.role;
            this.content = source.content.toString();
            this.refusal = source.refusal.toString();
            this.finishReason = source.finishReason;
            List<ToolCall> calls = new ArrayList<>();
            for (ToolState tool : source.tools.values()) {
                calls.add(new ToolCall(tool));
            }
            this.toolCalls = Collections.unmodifiableList(calls);
        }
    }

    /** Accumulated function-tool call for one choice. */
    public static final class ToolCall {
        public final int index;
        public final String id;
        public final String name;
        public final String arguments;

        /**
         * Like Choice, this copies the builders' current text, so the tool call stays fixed even
         * while more fragments arrive.
         */
        ToolCall(ToolState source) {
            this.index = source.index;
            this.id = source.id.toString();
            this.name = source.name.toString();
            this.arguments = source.arguments.toString();
        }
    }

    /**
     * Mutable per-choice state, changed only by accept and acceptTools. It reaches callers only as
     * copies inside a Snapshot.
     */
    private static final class ChoiceState {
        final int index;
        final StringBuilder content = new StringBuilder();
        final StringBuilder refusal = new StringBuilder();
        final Map<Integer, ToolState> tools = new TreeMap<>();
        String role;
        String finishReason;

        ChoiceState(int index) {
            this.index = index;
        }
    }

    /**
     * Mutable fragments of one tool call, keyed in ChoiceState.tools by the same index stored
     * here.
     */
    private static final class ToolState {
        final int index;
        final StringBuilder id = new StringBuilder();
        final StringBuilder name = new StringBuilder();
        final StringBuilder arguments = new StringBuilder();

        ToolState(int index) {
            this.index = index;
        }
    }
}
