/*
 * Part of the Backendless stand-in: where clauses and subscription selectors as the app writes
 * them: field = 'value', field LIKE '%text%' (any case), AND binding tighter than OR, parentheses,
 * '' inside a literal, and relation paths such as following.objectId = 'id' (true when any related
 * object matches).
 */
package com.backendless;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Where {

    /** Gives the values a path reaches: several where it crosses a relation. */
    interface Source {
        List<?> values(String path);
    }

    private interface Node {
        boolean test(Source source);
    }

    private static final Pattern TOKEN = Pattern.compile("\\s*(?:'((?:[^']|'')*)'|([A-Za-z_][\\w.]*|-?\\d+(?:\\.\\d+)?)|(!=|<>|=|\\(|\\)))");

    private final List<String> tokens = new ArrayList<>();
    private final List<Boolean> literals = new ArrayList<>();
    private int pos;
    private final Node root;

    private Where(String clause) {
        Matcher m = TOKEN.matcher(clause);
        int end = 0;
        while (m.find(end) && m.start() == end) {
            literals.add(m.group(1) != null);
            tokens.add(m.group(1) != null ? m.group(1).replace("''", "'") : m.group(2) != null ? m.group(2) : m.group(3));
            end = m.end();
        }
        if (clause.substring(end).trim().length() > 0) {
            throw new IllegalArgumentException("Cannot read the where clause at: " + clause.substring(end));
        }
        root = or();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("Unexpected " + tokens.get(pos) + " in the where clause");
        }
    }

    /** Null for an empty clause, which every object matches. */
    static Where parse(String clause) {
        return clause == null || clause.trim().isEmpty() ? null : new Where(clause);
    }

    boolean test(Source source) {
        return root.test(source);
    }

    boolean test(final Map<String, ?> values) {
        return test(new Source() {
            @Override
            public List<?> values(String path) {
                return Collections.singletonList(values.get(path));
            }
        });
    }

    private boolean keyword(String word) {
        if (pos < tokens.size() && !literals.get(pos) && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("The where clause ends too early");
        }
        return tokens.get(pos++);
    }

    private Node or() {
        final Node left = and();
        if (!keyword("OR")) {
            return left;
        }
        final Node right = or();
        return new Node() {
            @Override
            public boolean test(Source s) {
                return left.test(s) || right.test(s);
            }
        };
    }

    private Node and() {
        final Node left = condition();
        if (!keyword("AND")) {
            return left;
        }
        final Node right = and();
        return new Node() {
            @Override
            public boolean test(Source s) {
                return left.test(s) && right.test(s);
            }
        };
    }

    private Node condition() {
        if (keyword("(")) {
            Node inner = or();
            if (!keyword(")")) {
                throw new IllegalArgumentException("A parenthesis is not closed in the where clause");
            }
            return inner;
        }
        final String path = next();
        final boolean like = keyword("LIKE");
        final String operator = like ? "LIKE" : next();
        final String literal = next();
        final Pattern pattern = like ? likePattern(literal) : null;
        // Only =, !=, <> and LIKE are read, and the tokenizer has no token for < or >, so such a
        // clause fails while being read; Backendless where clauses follow SQL-92 syntax and also
        // take comparisons such as < and >, IN and IS NULL.
        if (!like && !operator.equals("=") && !operator.equals("!=") && !operator.equals("<>")) {
            throw new IllegalArgumentException("Unknown operator " + operator + " in the where clause");
        }
        return new Node() {
            @Override
            public boolean test(Source s) {
                for (Object value : s.values(path)) {
                    boolean equal = value != null && String.valueOf(value).equals(literal);
                    if (like ? value != null && pattern.matcher(String.valueOf(value)).matches()
                            : operator.equals("=") == equal) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    private static Pattern likePattern(String literal) {
        StringBuilder regex = new StringBuilder();
        for (char c : literal.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }
}
