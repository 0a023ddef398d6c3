/* Stand-in for LitePal (not served by any registry): reads assets/litepal.xml and opens its database over SQLiteOpenHelper, one table per mapped class. */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LitePal {

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sHelper = null;
    }

    public static SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            if (sContext == null) {
                throw new IllegalStateException("call LitePal.initialize(Context) first");
            }
            String name = "litepal";
            int version = 1;
            final List<Class<?>> mapping = new ArrayList<>();
            try (InputStream in = sContext.getAssets().open("litepal.xml")) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String value = parser.getAttributeValue(null, "value");
                    if ("dbname".equals(parser.getName())) {
                        name = value;
                    } else if ("version".equals(parser.getName())) {
                        version = Integer.parseInt(value);
                    } else if ("mapping".equals(parser.getName())) {
                        mapping.add(Class.forName(parser.getAttributeValue(null, "class")));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("assets/litepal.xml cannot be read", e);
            }
            sHelper = new SQLiteOpenHelper(sContext, name.endsWith(".db") ? name : name + ".db", null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (Class<?> model : mapping) {
                        StringBuilder sql = new StringBuilder("create table if not exists " + tableName(model) + " (id integer primary key autoincrement");
                        for (Field field : columns(model)) {
                            sql.append(", ").append(field.getName().toLowerCase()).append(columnType(field.getType()));
                        }
                        db.execSQL(sql.append(")").toString());
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    for (Class<?> model : mapping) {
                        db.execSQL("drop table if exists " + tableName(model));
                    }
                    onCreate(db);
                }
            };
        }
        return sHelper.getWritableDatabase();
    }

    public static String tableName(Class<?> model) {
        return model.getSimpleName().toLowerCase();
    }

    /** The stored fields of a model: its own and its superclasses' fields, neither static nor transient, up to DataSupport. */
    public static List<Field> columns(Class<?> model) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> type = model; type != null && type != Object.class && !type.getName().startsWith("org.litepal."); type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !"id".equalsIgnoreCase(field.getName())
                        && columnType(field.getType()) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** The column type of the field types the models hold: int, String and Date (as milliseconds); null for others. */
    private static String columnType(Class<?> type) {
        if (type == int.class || type == Date.class) {
            return " integer";
        }
        return type == String.class ? " text" : null;
    }
}
