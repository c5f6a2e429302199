package text;

/** String joins. */
public abstract class ScriptHelper {
    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String append(StringBuilder builder, String a, String b) {
        builder.append(a);
        builder.append(b);
        return builder.toString();
    }
}
