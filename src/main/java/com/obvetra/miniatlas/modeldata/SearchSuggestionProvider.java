package com.obvetra.miniatlas.modeldata;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Esta clase es necesaria para realizar de forma correcta las busquedas, en ella se define el
 * Cursor que le da valores a las busquedas.
 */
public abstract class SearchSuggestionProvider extends ContentProvider implements ContextHandler {

    /**
     * Estructura de la tabla donde se guardan las palabras que se buscaran
     * _id = ID secuencial de las búsquedas
     * suggest_text_1 = palabra de la búsqueda
     * WordSearch = palabra de la búsqueda sin símbolos diacríticos ni signos de puntuación (se normaliza la palabra)
     * OCURENCES = cantidad de veces que se repite la palabra en el documento
     * suggest_intent_query = palabra que se envía como consulta al elegir la sugerencia
     * Profesional = indicador de si la palabra está, o no, solo en el documento profesional
     */
    public static final String TABLE_NAME = "words",
            CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(_id INTEGER, suggest_text_1 TEXT, WordSearch TEXT, OCURENCES INT, suggest_intent_query TEXT, Profesional INTEGER)",
            DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME,
            WORD_SEARCH_COLUMN = "WordSearch", OCURENCES_COLUMN = "OCURENCES", PROFESIONAL_COLUMN = "Profesional",
            QUERY_MATCH = WORD_SEARCH_COLUMN + " LIKE ?", QUERY_FINAL = " AND " + PROFESIONAL_COLUMN + " <= ?";
    /**
     * Both fields are static, so every provider instance shares one helper and one open database.
     */
    private static SQLiteDatabase mDatabase;
    private static DatabaseHelper mDatabaseHelper;

    /**
     * Método que crea el helper de la base de datos si aún no se usó el buscador
     *
     * @return siempre { @code true }
     */
    @Override
    public final boolean onCreate() {
        // Only the first provider instance creates the helper; later instances reuse it.
        if (null == mDatabaseHelper)
            mDatabaseHelper = new DatabaseHelper(getContext());

        return true;
    }

    @Override
    protected final void finalize() throws Throwable {
        // The database is opened only by the first query, so it may still be null here.
        if (null != mDatabase)
            mDatabase.close();

        mDatabaseHelper.close();
        super.finalize();
    }

    /**
     * Calling this before onCreate has set the helper throws a NullPointerException. The second
     * null check inside the lock keeps two threads from both opening the database.
     */
    public static SQLiteDatabase getDatabase() {
        if (null == mDatabase) {
            synchronized (SearchSuggestionProvider.class) {
                if (null == mDatabase)
                    mDatabase = mDatabaseHelper.getReadableDatabase();
            }
        }

        return mDatabase;
    }

    /**
     * Método que realiza la búsqueda en la base de datos según la lógica del parámetro uri
     *
     * @param uri           -- Contiene el string de búsqueda
     * @param projection    -- no se usan
     * @param selection     -- no se usan
     * @param selectionArgs -- no se usan, se reemplazan por los argumentos de la búsqueda
     * @param sortOrder     -- no se usan
     * @return Un { @link Cursor } con los resultados de la búsqueda
     */
    @Override
    @SuppressLint("DefaultLocale")
    public final Cursor query(Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        // The trailing "%" makes LIKE a prefix match. For example, "Corazón" becomes "corazón%",
        // and after normalization "corazon%".
        String word = uri.getLastPathSegment().toLowerCase() + "%";
        // With "1", the filter Profesional <= 1 returns every row; with "0", it returns only words
        // found in non-professional chapters.
        String profesional = ModelData.getInstance().isProfessional() ? "1" : "0";

        // If normalization fails, the search still runs, using the accented pattern.
        try {
            word = removeDiacriticalMarks(word);
        } catch (Exception ignored) {
        }

        ArrayList<String> wordsFinder = new ArrayList<String>();
        wordsFinder.add(word);

        // This gives "(WordSearch LIKE ?) AND Profesional <= ?". The arguments must follow the
        // same order: the patterns first, the professional flag last.
        selection = "(" + QUERY_MATCH + ")" + QUERY_FINAL;
        selectionArgs = new String[wordsFinder.size() + 1];
        for (int i = 0; i < wordsFinder.size(); i++)
            selectionArgs[i] = wordsFinder.get(i);

        selectionArgs[wordsFinder.size()] = profesional;

        // DISTINCT rows are returned, the most frequent words first.
        return getDatabase().query(true, TABLE_NAME, new String[]{"_id", "suggest_text_1", "suggest_intent_query"},
                selection, selectionArgs, null, null, OCURENCES_COLUMN + " DESC", null);
    }

    /**
     * The provider is read-only; write calls change nothing.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection,
                            String[] selectionArgs) {
        return 0;
    }

    /**
     * Método que remueve los símbolos diacríticos de una String
     * por ejemplo: á se converte en a, ñ se convierte en n, Í se convierte en I, etc
     *
     * @param word Contiene la String original
     * @return La String sin símbolos diacríticos
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static String removeDiacriticalMarks(final String word) {

        // NFD splits an accented letter into its base letter plus combining marks, and the regex
        // drops the marks. For example, "canción" becomes "cancion" and "ñ" becomes "n".
        return Normalizer.normalize(word, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Esta clase tiene como objetivo recuperar o crear la base de datos necesaria.
     * Esta clase implementa Android SQLiteOpenHelper, que es capaz de recuperar o
     * crear una base de datos según la versión de la base de datos (DATABASE_VERSION).
     * En la base de datos se guardan todas las palabras usadas en el manual para luego
     * poder realizar búsquedas rápidas sobre ellas.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {

        public static final String DATABASE_NAME = "search_suggestions.db";
        /**
         * Raising this value makes onUpgrade drop the table and rebuild it from the manual.
         */
        public static final int DATABASE_VERSION = 1;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Aquí se crea la base de datos
         *
         * @param db -- contiene la referencia a la base de datos
         */
        @SuppressLint("DefaultLocale")
        @Override
        public void onCreate(SQLiteDatabase db) {
            ModelData modelData = ModelData.getInstance();
            ModelData.StaticDatabaseHelper staticDatabaseHelper;
            SQLiteDatabase staticDb;
            int ocurrences;
            int maximumCount = 1;
            Cursor result;

            // buffer donde se almacenará cada palabra del manual junto con su ocurrencia
            TreeMap<String, Integer> buffer = new TreeMap<String, Integer>();

            // conjunto de palabras que están en capítulos no profesionales
            TreeSet<String> nonProfessionalWords = new TreeSet<String>();

            // primero busco todas las palabras del manual y las guardo en el buffer junto con su
            // ocurrencia en el manual
            synchronized (ModelData.StaticDatabaseHelper.class) {
                staticDatabaseHelper = modelData.new StaticDatabaseHelper();
                try {
                    staticDb = staticDatabaseHelper.getReadableDatabase();
                    try {
                        result = staticDb.query(true, "Paginas, Capitulos", new String[]{
                                        "Paginas.Titulo", "Paginas.Texto",
                                        "Capitulos." + PROFESIONAL_COLUMN},
                                "Paginas.Capitulo = Capitulos.Capitulo",
                                null, null, null, null, null);

                        String word, document, professional;
                        StringTokenizer tokens;
                        Integer count;
                        boolean isProfesional;

                        while (result.moveToNext()) {
                            word = result.getString(0);
                            document = result.getString(1);
                            professional = result.getString(2);
                            // The chapter flag is read as text, and its first token is parsed as
                            // an int; any nonzero value means professional. A non-numeric or null
                            // value throws and aborts the build.
                            isProfesional = Integer.parseInt(new StringTokenizer(professional).nextToken()) != 0;
                            // The title and text are joined with a space so the last title word
                            // and the first text word are not merged into one token.
                            tokens = new StringTokenizer(word + ' ' + document, " \t\n\r.,;:-_()'\"{}+*[]!·$%&/=?¿º\\ª¬¢#@¤|”“");

                            while (tokens.hasMoreTokens()) {
                                word = tokens.nextToken().toLowerCase();
                                count = buffer.get(word);
                                if (count == null) {
                                    ocurrences = 1;
                                } else {
                                    ocurrences = count + 1;
                                    // maximumCount starts at 1 so words seen once are still
                                    // listed. It bounds the sorting loop below.
                                    if (maximumCount < ocurrences)
                                        maximumCount = ocurrences;
                                }

                                buffer.put(word, ocurrences);
                                // A word counts as non-professional once it appears in any
                                // non-professional chapter, even if it also appears in
                                // professional ones.
                                if (!isProfesional)
                                    nonProfessionalWords.add(word);
                            }
                        }
                        result.close();
                    } finally {
                        staticDb.close();
                    }
                } finally {
                    staticDatabaseHelper.close();
                }
            }

            // Aquí creo una lista en base al buffer ordenada de mayor a menor por su ocurrencia
            ArrayList<String> occurrencesList = new ArrayList<String>(buffer.size());
            // Words are ordered by count, highest first, and alphabetically within the same count
            // because TreeMap keys are sorted. The cost is maximumCount times the number of
            // distinct words.
            for (int i = maximumCount; i > 0; --i) {
                for (Map.Entry<String, Integer> entry : buffer.entrySet()) {
                    if (entry.getValue() == i)
                        occurrencesList.add(entry.getKey());
                }
            }

            // recorro la lista creada anteriormente y guardo cada palabra con su respectiva ocurrencia
            // en una tabla en la base de datos
            synchronized (DatabaseHelper.class) {
                String normalizedWord;
                int rowId = 0;
                boolean isProfesional;
                // Dropping before creating lets onUpgrade and any repeated build start from an
                // empty table.
                db.execSQL(SearchSuggestionProvider.DROP_TABLE);
                db.execSQL(SearchSuggestionProvider.CREATE_TABLE);

                // One ContentValues is reused, and every column is overwritten on each pass, so no
                // value from the previous word is carried over.
                ContentValues cv = new ContentValues();
                for (String word : occurrencesList) {
                    ocurrences = buffer.get(word);
                    // A word is flagged professional (1) only if it never appeared outside
                    // professional chapters.
                    isProfesional = !nonProfessionalWords.contains(word);

                    try {
                        normalizedWord = removeDiacriticalMarks(word);
                    } catch (Exception ignore) {
                        normalizedWord = word;
                    }

                    // _id follows the sorted order, so 0 is the most frequent word.
                    cv.put("_id", rowId);
                    cv.put("suggest_text_1", word);
                    cv.put(WORD_SEARCH_COLUMN, normalizedWord);
                    cv.put(OCURENCES_COLUMN, ocurrences);
                    cv.put("suggest_intent_query", word);
                    cv.put(PROFESIONAL_COLUMN, isProfesional ? 1 : 0);
                    db.insert(TABLE_NAME, null, cv);
                    ++rowId;
                }
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL(SearchSuggestionProvider.DROP_TABLE);
            // Rows from the old version are discarded, and the table is rebuilt from the manual's
            // pages.
            onCreate(db);
        }
    }

}
