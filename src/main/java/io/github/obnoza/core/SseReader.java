package io.github.obnoza.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Incremental Server-Sent Events parser with hard size limits.
 * It accepts LF, CRLF and CR line endings, joins multiple data lines,
 * ignores comments and retry fields, and keeps id state.
 */
public final class SseReader implements Closeable {
    public static final int DEFAULT_MAX_LINE_CHARS = 1024 * 1024;
    public static final int DEFAULT_MAX_EVENT_CHARS = 2 * 1024 * 1024;
    public static final long DEFAULT_MAX_TOTAL_CHARS = 32L * 1024L * 1024L;

    private final PushbackReader reader;
    private final int maxLineChars;
    private final int maxEventChars;
    private final long maxTotalChars;
    private long totalChars;
    private boolean eof;
    private boolean firstCharacter = true;
    private String lastEventId = "";

    public static final class Event {
        public final String type;
        public final String data;
        public final String id;

        Event(String type, String data, String id) {
            this.type = type;
            this.data = data;
            this.id = id;
        }

        /** Returns true for the {@code [DONE]} end-of-stream marker, ignoring surrounding whitespace. */
        public boolean isDone() {
            return "[DONE]".equals(data.trim());
        }
    }

    public SseReader(Reader reader) {
        this(reader, DEFAULT_MAX_LINE_CHARS, DEFAULT_MAX_EVENT_CHARS, DEFAULT_MAX_TOTAL_CHARS);
    }

    public SseReader(Reader reader, int maxLineChars, int maxEventChars, long maxTotalChars) {
        if (reader == null) {
            throw new IllegalArgumentException("reader is missing");
        }
        if (maxLineChars < 1 || maxEventChars < 1 || maxTotalChars < 1) {
            throw new IllegalArgumentException("SSE limits must be positive");
        }
        this.reader = new PushbackReader(reader, 1);
        this.maxLineChars = maxLineChars;
        this.maxEventChars = maxEventChars;
        this.maxTotalChars = maxTotalChars;
    }

    public Event next() throws IOException {
        if (eof) {
            return null;
        }
        StringBuilder data = new StringBuilder();
        String type = "message";
        int eventChars = 0;
        boolean hasData = false;
        while (true) {
            String line = readLine();
            if (line == null) {
                return null;
            }
            if (line.isEmpty()) {
                if (!hasData) {
                    type = "message";
                    eventChars = 0;
                    continue;
                }
                data.setLength(data.length() - 1);
                return new Event(type, data.toString(), lastEventId);
            }

            eventChars += line.length();
            if (eventChars > maxEventChars) {
                throw new ProtocolException("SSE event exceeds size limit");
            }
            if (line.charAt(0) == ':') {
                continue;
            }

            String field;
            String value;
            int colon = line.indexOf(':');
            if (colon < 0) {
                field = line;
                value = "";
            } else {
                field = line.substring(0, colon);
                value = line.substring(colon + 1);
                if (value.startsWith(" ")) {
                    value = value.substring(1);
                }
            }

            if ("data".equals(field)) {
                if ((long) data.length() + value.length() + 1L > maxEventChars) {
                    throw new ProtocolException("SSE data exceeds size limit");
                }
                data.append(value).append('\n');
                hasData = true;
            } else if ("event".equals(field)) {
                type = value.isEmpty() ? "message" : value;
            } else if ("id".equals(field) && value.indexOf('\u0000') < 0) {
                lastEventId = value;
            }
        }
    }

    private int readCharacter() throws IOException {
        int value = reader.read();
        if (value >= 0 && ++totalChars > maxTotalChars) {
            throw new ProtocolException("SSE stream exceeds size limit");
        }
        if (firstCharacter) {
            firstCharacter = false;
            if (value == '\uFEFF') {
                return readCharacter();
            }
        }
        return value;
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        while (true) {
            int value = readCharacter();
            if (value < 0) {
                eof = true;
                return line.length() == 0 ? null : line.toString();
            }
            if (value == '\n') {
                return line.toString();
            }
            if (value == '\r') {
                int next = readCharacter();
                if (next >= 0 && next != '\n') {
                    reader.unread(next);
                    totalChars--;
                }
                return line.toString();
            }
            if (line.length() == maxLineChars) {
                throw new ProtocolException("SSE line exceeds size limit");
            }
            line.append((char) value);
        }
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
