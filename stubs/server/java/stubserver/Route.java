package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A path template as the app String.format's it, turned into a pattern: %d is an integer
 * segment, %s a segment without "/" (without "&" after a "?"), %1$d / %1$s the same by position.
 * A template with a "?" is matched against the path and query, and further "&..." parameters
 * may follow; one without is matched against the path alone.
 */
final class Route {

    final String method;
    final StubServer.Handler handler;
    private final Pattern pattern;
    final boolean withQuery;
    private final int[] argIndex;
    private final boolean[] argInQuery;
    private final int argCount;

    private Route(String method, StubServer.Handler handler, Pattern pattern, boolean withQuery,
                  int[] argIndex, boolean[] argInQuery) {
        this.method = method;
        this.handler = handler;
        this.pattern = pattern;
        this.withQuery = withQuery;
        this.argIndex = argIndex;
        this.argInQuery = argInQuery;
        int count = 0;
        for (int index : argIndex) {
            count = Math.max(count, index);
        }
        this.argCount = count;
    }

    static Route of(String method, String template, StubServer.Handler handler) {
        int queryStart = template.indexOf('?');
        StringBuilder regex = new StringBuilder();
        List<Integer> indexes = new ArrayList<>();
        List<Boolean> inQuery = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int ordinary = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != '%') {
                literal.append(c);
                continue;
            }
            int end = i + 1;
            while (end < template.length() && Character.isDigit(template.charAt(end))) {
                end++;
            }
            int index;
            if (end > i + 1 && end < template.length() && template.charAt(end) == '$') {
                index = Integer.parseInt(template.substring(i + 1, end));
                end++;
            } else if (end == i + 1) {
                index = 0;
            } else {
                throw new IllegalArgumentException("Unsupported placeholder in " + template);
            }
            char conversion = end < template.length() ? template.charAt(end) : ' ';
            if (conversion == '%' && index == 0) {
                literal.append('%');
                i = end;
                continue;
            }
            if (conversion != 'd' && conversion != 's') {
                throw new IllegalArgumentException("Unsupported placeholder in " + template);
            }
            if (index == 0) {
                index = ++ordinary;
            }
            boolean query = queryStart >= 0 && i > queryStart;
            regex.append(Pattern.quote(literal.toString()));
            literal.setLength(0);
            regex.append(conversion == 'd' ? "(-?\\d+)" : query ? "([^&]*)" : "([^/]+)");
            indexes.add(index);
            inQuery.add(query);
            i = end;
        }
        regex.append(Pattern.quote(literal.toString()));
        if (queryStart >= 0) {
            regex.append("(?:&.*)?");
        }
        int[] argIndex = new int[indexes.size()];
        boolean[] argInQuery = new boolean[indexes.size()];
        for (int i = 0; i < argIndex.length; i++) {
            argIndex[i] = indexes.get(i);
            argInQuery[i] = inQuery.get(i);
        }
        return new Route(method, handler, Pattern.compile(regex.toString()), queryStart >= 0,
                argIndex, argInQuery);
    }

    /** The decoded placeholder values by argument number (from 1), or null when it does not match. */
    String[] match(String rawPath, String rawQuery) {
        String target = withQuery ? rawPath + "?" + (rawQuery == null ? "" : rawQuery) : rawPath;
        Matcher matcher = pattern.matcher(target);
        if (!matcher.matches()) {
            return null;
        }
        String[] args = new String[argCount + 1];
        for (int i = 0; i < argIndex.length; i++) {
            String value = matcher.group(i + 1);
            // In a path "+" is itself; in a query it is a space.
            args[argIndex[i]] = URLDecoder.decode(argInQuery[i] ? value : value.replace("+", "%2B"),
                    StandardCharsets.UTF_8);
        }
        return args;
    }
}
