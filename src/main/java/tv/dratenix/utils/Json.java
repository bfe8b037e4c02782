package tv.dratenix.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Date;

/**
 * JSON 構文解析補助.
 */
public final class Json{
    /**
     * Static helpers only; no instances.
     */
    private Json(){}

    /**
     * 指定されたファイルからJSONを解析.
     * @param file JSONファイル.
     * @return 解析結果のJSONツリー.
     * @exception JsonIOException 入出力エラー.
     * @exception JsonSyntaxException Json構文エラー.
     */
    public static @NonNull
    JsonElement parse(@NonNull File file) throws JsonIOException, JsonSyntaxException{
        try(FileInputStream stream = new FileInputStream(file)){
            // The reader uses the platform default charset, not a fixed UTF-8.
            try(InputStreamReader reader = new InputStreamReader(stream)){
                return parse(reader);
            }
        }catch(IOException e){
            throw new JsonIOException(e);
        }
    }

    /**
     * 指定された文字列をJSONとして解析する.
     * @param jsonText JSON文字列.
     * @return 解析結果のJSONツリー.
     * @exception JsonIOException 入出力エラー.
     * @exception JsonSyntaxException Json構文エラー.
     */
    public static @NonNull
    JsonElement parse(@NonNull String jsonText) throws JsonIOException, JsonSyntaxException{
        StringReader reader = new StringReader(jsonText);
        return parse(reader);
    }

    /**
     * 指定されたテキストリーダからJSONを解析.
     * @param reader テキストリーダ.
     * @return 解析結果のJSONツリー.
     * @exception JsonIOException 入出力エラー.
     * @exception JsonSyntaxException Json構文エラー.
     */
    public static @NonNull
    JsonElement parse(@NonNull Reader reader) throws JsonIOException, JsonSyntaxException{
        try{
            // Closing the JsonReader also closes the given reader, so callers cannot reuse it.
            try(JsonReader jsonReader = new JsonReader(reader)){
                return parse(jsonReader);
            }
        }catch(IOException e){
            throw new JsonIOException(e);
        }
    }

    /**
     * 指定されたJSONリーダーからJSONツリーを構築して返す.
     * @param reader JSONリーダー.
     * @return JSONツリー.
     */
    public static @NonNull
    JsonElement parse(@NonNull JsonReader reader) throws JsonIOException, JsonSyntaxException{
        // Lenient mode is turned on only for this parse and the caller's setting is restored in
        // finally, so a shared reader keeps its own mode.
        boolean lenient = reader.isLenient();
        reader.setLenient(true);

        try{
            return Streams.parse(reader);
        }catch(StackOverflowError | OutOfMemoryError e){
            throw new JsonIOException("Failed parsing JSON source: "+reader+" to Json", e);
        }finally{
            reader.setLenient(lenient);
        }
    }

    /**
     * JSON名前付きオブジェクトの取得.
     * @param parent 親となるJSON.
     * @param name 要素名.
     * @return 要素が存在した場合は、該当のJSON要素が、存在しない場合はnullを返す.
     */
    public static @Nullable
    JsonObject getNamedJsonObject(@NonNull JsonObject parent, @NonNull String name){
        // A missing member gives null, but a member holding JSON null is a JsonNull element and is
        // passed on to the type check below.
        JsonElement element = parent.get(name);
        if(element == null) return null;
        return safeGetAsJsonObject(element);
    }

    /**
     * JSON名前付き配列の取得.
     * @param parent 親となるJSON.
     * @param name 配列名.
     * @return 配列が存在した場合は、該当のJSON配列が、存在しない場合はnullを返す.
     */
    public static @Nullable
    JsonArray getNamedJsonArray(@NonNull JsonObject parent, @NonNull String name){
        JsonElement element = parent.get(name);
        if(element == null) return null;
        return safeGetAsJsonArray(element);
    }

    /**
     * 指定されたJSONオブジェクトに含まれる指定された名前を持つ文字列要素を返す.
     * @param parent 取得対象要素の親となるJSONオブジェクト.
     * @param name 取得対象要素の名前.
     * @return 要素が存在した場合は、該当の文字列が、存在しない場合はnullを返す.
     */
    public static @Nullable
    String getNamedString(@NonNull JsonObject parent, @NonNull String name){
        JsonElement element = parent.get(name);
        if(element == null) return null;
        return safeGetAsString(element);
    }

    /**
     * 指定されたJSONオブジェクトに含まれる指定された名前を持つ真偽値要素を返す.
     * @param parent 取得対象要素の親となるJSONオブジェクト.
     * @param name 取得対象要素の名前.
     * @param defaultValue 該当要素が存在しない場合又は変換失敗した場合に返す規定値.
     * @return 要素が存在し、かつ真偽値の場合は真偽値が、存在しない場合はdefaultValueを返す.
     */
    public static boolean getNamedBoolean(@NonNull JsonObject parent, @NonNull String name,
        boolean defaultValue
    ){
        JsonElement element = parent.get(name);
        if(element == null) return defaultValue;
        return safeGetAsBoolean(element, defaultValue);
    }

    /**
     * 指定されたJSONオブジェクトに含まれる指定された名前を持つ倍精度浮動小数点数要素を返す.
     * @param parent 取得対象要素の親となるJSONオブジェクト.
     * @param name 取得対象要素の名前.
     * @param defaultValue 該当要素が存在しない場合又は変換失敗した場合に返す規定値.
     * @return
     * 要素が存在し、かつ倍精度浮動小数点数値の場合は数値が、存在しない場合はdefaultValueを返す.
     */
    public static double getNamedDouble(
            @NonNull JsonObject parent,
            @NonNull String name,
            double defaultValue
    ){
        JsonElement element = parent.get(name);
        if(element == null) return defaultValue;
        return safeGetAsDouble(element, defaultValue);
    }

    /**
     * 指定されたJSONオブジェクトに含まれる指定された名前を持つ単精度浮動小数点数要素を返す.
     * @param parent 取得対象要素の親となるJSONオブジェクト.
     * @param name 取得対象要素の名前.
     * @param defaultValue 該当要素が存在しない場合又は変換失敗した場合に返す規定値.
     * @return
     * 要素が存在し、かつ単精度浮動小数点数値の場合は数値が、存在しない場合はdefaultValueを返す.
     */
    public static float getNamedFloat(@NonNull JsonObject parent, @NonNull String name,
        float defaultValue
    ){
        JsonElement element = parent.get(name);
        if(element == null) return defaultValue;
        return safeGetAsFloat(element, defaultValue);
    }

    /**
     * 指定されたJSONオブジェクトに含まれる指定された名前を持つ長整数要素を返す.
     * @param parent 取得対象要素の親となるJSONオブジェクト.
     * @param name 取得対象要素の名前.
     * @param defaultValue 該当要素が存在しない場合又は変換失敗した場合に返す規定値.
     * @return
     * 要素が存在し、かつ長整数値の場合は数値が、存在しない場合はdefaultValueを返す.
     */
    public static long getNamedLong(@NonNull JsonObject parent, @NonNull String name,
        long defaultValue
    ){
        JsonElement element = parent.get(name);
        if(element == null) return defaultValue;
        return safeGetAsLong(element, defaultValue);
    }

    /**
     * 指定されたJSONオブジェクトに含まれる指定された名前を持つ整数要素を返す.
     * @param parent 取得対象要素の親となるJSONオブジェクト.
     * @param name 取得対象要素の名前.
     * @param defaultValue 該当要素が存在しない場合又は変換失敗した場合に返す規定値.
     * @return 要素が存在し、かつ整数値の場合は数値が、存在しない場合はdefaultValueを返す.
     */
    public static int getNamedInt(@NonNull JsonObject parent, @NonNull String name,
        int defaultValue
    ){
        JsonElement element = parent.get(name);
        if(element == null) return defaultValue;
        return safeGetAsInt(element, defaultValue);
    }

    /**
     * 指定されたJSONオブジェクトに含まれる指定された名前を持つ日付時刻要素を返す.
     * @param parent 取得対象要素の親となるJSONオブジェクト.
     * @param name 取得対象要素の名前.
     * @return
     * 要素が存在し、かつ日付時刻の場合は日付時刻が、存在しない場合はnullを返す.
     */
    public static @Nullable
    Date getNamedDateTimeISO8601(@NonNull JsonObject parent, @NonNull String name){
        JsonElement element = parent.get(name);
        if(element == null) return null;
        return safeGetAsDateTimeISO8601(element);
    }

    /**
     * 指定された要素を安全にJSONオブジェクトとして解釈して返す.
     * @param src 解釈対象のJSON要素.
     * @return 要素が存在し、かつJSONオブジェクトの場合は該当JSONオブジェクトが、
     * 存在しない場合又はJSONオブジェクト以外の場合は、nullを返す.
     */
    public static @Nullable
    JsonObject safeGetAsJsonObject(@NonNull JsonElement src){
        // Checking the type first avoids the IllegalStateException that getAsJsonObject throws for
        // other element kinds.
        if(!src.isJsonObject()) return null;
        return src.getAsJsonObject();
    }

    /**
     * 指定された要素を安全にJSON配列として解釈して返す.
     * @param src 解釈対象のJSON要素.
     * @return 要素が存在し、かつJSON配列の場合は該当JSON配列が、
     * 存在しない場合又はJSON配列以外の場合は、nullを返す.
     */
    public static @Nullable
    JsonArray safeGetAsJsonArray(@NonNull JsonElement src){
        if(!src.isJsonArray()) return null;
        return src.getAsJsonArray();
    }

    /**
     * 指定された要素を安全に文字列として解釈して返す.
     * @param src 解釈対象のJSON要素.
     * @return 要素がプリミティブ値の場合は該当JSON要素の文字列表現が、
     * プリミティブ値以外だった場合は、nullを返す.
     */
    public static @Nullable
    String safeGetAsString(@NonNull JsonElement src){
        // Any primitive is accepted, so a number or boolean comes back as its text, such as "12"
        // or "true"; objects, arrays and JSON null give null.
        if(!src.isJsonPrimitive()) return null;
        return src.getAsString();
    }

    /**
     * 指定された要素を安全に真偽値として解釈して返す.
     * @param src 解釈対象のJSON要素.
     * @param defaultValue 解釈に失敗した場合に返す規定値.
     * @return 要素が存在し、かつ真偽値の場合は該当JSON要素の真偽値が、
     * 存在しない場合又は真偽値以外だった場合は、defaultValueを返す.
     */
    public static boolean safeGetAsBoolean(@NonNull JsonElement src, boolean defaultValue){
        if(!src.isJsonPrimitive()) return defaultValue;
        // Only a real JSON boolean is accepted; the string "true" returns defaultValue.
        if(!src.getAsJsonPrimitive().isBoolean()) return defaultValue;
        return src.getAsBoolean();
    }

    /**
     * 指定された要素を安全に倍精度浮動小数点数として解釈して返す.
     * @param src 解釈対象のJSON要素.
     * @param defaultValue 解釈に失敗した場合に返す規定値.
     * @return 要素が存在し、かつ数値の場合は該当JSON要素の数値が、
     * 存在しない場合又は数値以外だった場合は、defaultValueを返す.
     */
    public static double safeGetAsDouble(@NonNull JsonElement src, double defaultValue){
        if(!src.isJsonPrimitive()) return defaultValue;
        // Only numeric primitives pass; a numeric string such as "3.5" returns defaultValue.
        if(!src.getAsJsonPrimitive().isNumber()) return defaultValue;
        return src.getAsDouble();
    }

    /**
     * 指定された要素を安全に単精度浮動小数点数として解釈して返す.
     * @param src 解釈対象のJSON要素.
     * @param defaultValue 解釈に失敗した場合に返す規定値.
     * @return
     * 要素が存在し、かつ数値の場合は該当JSON要素の数値が、
     * 存在しない場合又は数値以外だった場合は、defaultValueを返す.
     */
    public static float safeGetAsFloat(@NonNull JsonElement src, float defaultValue){
        if(!src.isJsonPrimitive()) return defaultValue;
        if(!src.getAsJsonPrimitive().isNumber()) return defaultValue;
        // Converting to float can lose precision or become infinity for values outside the float
        // range.
        return src.getAsFloat();
    }

    /**
     * 指定された要素を安全に長整数値として解釈して返す.
     * @param src 解釈対象のJSON要素.
     * @param defaultValue 解釈に失敗した場合に返す規定値.
     * @return
     * 要素が存在し、かつ数値の場合は該当JSON要素の数値が、
     * 存在しない場合又は数値以外だった場合は、defaultValueを返す.
     */
    public static long safeGetAsLong(@NonNull JsonElement src, long defaultValue){
        if(!src.isJsonPrimitive()) return defaultValue;
        if(!src.getAsJsonPrimitive().isNumber()) return defaultValue;
        // A fractional number is cut to its integer part, for example 2.9 gives 2, and it is not
        // rejected.
        return src.getAsLong();
    }

    /**
     * 指定された要素を安全に整数値として解釈して返す.
     * @param src 解釈対象のJSON要素.
     * @param defaultValue 解釈に失敗した場合に返す規定値.
     * @return
     * 要素が存在し、かつ数値の場合は該当JSON要素の数値が、
     * 存在しない場合又は数値以外だった場合は、defaultValueを返す.
     */
    public static int safeGetAsInt(@NonNull JsonElement src, int defaultValue){
        if(!src.isJsonPrimitive()) return defaultValue;
        if(!src.getAsJsonPrimitive().isNumber()) return defaultValue;
        // Values outside the int range are not checked and are narrowed by Gson rather than
        // replaced with defaultValue.
        return src.getAsInt();
    }

    /**
     * 指定された要素を安全に日付時刻情報として解釈して返す.
     * @param src 解釈対象のJSON要素.
     * @return
     * 要素が存在し、かつ日付時刻情報の場合は該当JSON要素の日付時刻情報が、
     * 存在しない場合又は日付時刻として解釈できない場合は、nullを返す.
     */
    public static @Nullable
    Date safeGetAsDateTimeISO8601(@NonNull JsonElement src){
        // A non-primitive element gives null here, which is passed straight to the date parser.
        String value = safeGetAsString(src);
        return DateFormatter.dateTimeFromStringISO8601(value);
    }

    /**
     * 指定された名前を持つJSON要素に対し、日付時刻情報を追加する.
     * @param parent 親となるJSON要素.
     * @param name 追加するJSON要素の名前.
     * @param dateTime 追加対象の日付時刻情報.
     */
    public static void addDateTimeISO8601(@NonNull JsonObject parent, @NonNull String name,
        @NonNull Date dateTime
    ){
        // The date is stored as an ISO 8601 string, so it can be read back with
        // getNamedDateTimeISO8601; an existing member with the same name is replaced.
        parent.addProperty(name, DateFormatter.dateTimeToStringISO8601(dateTime));
    }
}
