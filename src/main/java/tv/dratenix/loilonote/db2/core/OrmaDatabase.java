package tv.dratenix.loilonote.db2.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import com.github.gfx.android.orma.DatabaseHandle;
import com.github.gfx.android.orma.Inserter;
import com.github.gfx.android.orma.ModelFactory;
import com.github.gfx.android.orma.OrmaConnection;
import com.github.gfx.android.orma.OrmaDatabaseBuilderBase;
import com.github.gfx.android.orma.Schema;
import com.github.gfx.android.orma.annotation.OnConflict;

import java.util.Arrays;
import java.util.List;

import rx.Completable;
import rx.Single;

/**
 * The relational database handler for the {@code loilonote database}.
 * Call {@link Builder#build()} to get its instance.
 *
 * <pre><code>
 * OrmaDatabase orma = OrmaDatabase.builder(context).build();
 * </code></pre>
 */
public class OrmaDatabase implements DatabaseHandle {

    /**
     * The builder hands this hash to the base builder, which compares it with the one stored in
     * the database file to decide whether the schema changed. It must be kept in step with the
     * schema list below, and because the field is not final, reassigning it before a builder runs
     * changes that decision.
     */
    public static String SCHEMA_HASH = "F9040DE4D5B72216086AD10A960EFAD64DE35B8C5E097515D086A86FCDF2B702";

    /**
     * Every table this handle can reach is listed here exactly once. The connection built in the
     * builder and getSchemas() share this one list, so adding a model means adding its schema here
     * as well as the accessors below.
     */
    public static final List<Schema<?>> SCHEMAS = Arrays.asList(DocumentAnnotationThumbnail_Schema.INSTANCE,
            Asset_Schema.INSTANCE,
            DocumentSnapshotThumbnail_Schema.INSTANCE,
            Document_Schema.INSTANCE,
            RemoteAssetThumbnail_Schema.INSTANCE,
            Note_Schema.INSTANCE,
            LocalAssetThumbnail_Schema.INSTANCE,
            LocalAssetReference_Schema.INSTANCE,
            DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE,
            DocumentThumbnail_Schema.INSTANCE,
            CacheFile_Schema.INSTANCE,
            Server_Schema.INSTANCE);

    /**
     * Every relation, selector, updater, deleter and inserter this class creates is bound to this
     * single connection, so they all read and write the same database file.
     */
    private final OrmaConnection connection;

    /**
     * Creates a builder for {@link OrmaDatabase}.
     *
     * @param context Android context.
     * @return a builder object.
     */
    public static Builder builder(@NonNull Context context) {
        // Nothing is opened here; the database is only touched once build() produces a connection
        // and a read or write first needs it.
        return new Builder(context);
    }

    /**
     * The Builder for {@link OrmaDatabase}.
     */
    public static class Builder extends OrmaDatabaseBuilderBase<Builder> {
        public Builder(@NonNull Context context) {
            super(context);
        }

        @NonNull
        @Override
        protected String getSchemaHash() {
            // This is the hash the base builder compares against, so a different value here is
            // treated as a schema change.
            return SCHEMA_HASH;
        }

        public OrmaDatabase build() {
            // fillDefaults() completes any builder options left unset before the connection is
            // created with the fixed schema list.
            return new OrmaDatabase(new OrmaConnection(fillDefaults(), SCHEMAS));
        }

    }

    public OrmaDatabase(@NonNull OrmaConnection connection) {
        // The connection is stored as given. Instances made through the builder are tied to
        // SCHEMAS, but a connection passed in directly is not checked against them.
        this.connection = connection;
    }

    @NonNull
    @Override
    public List<Schema<?>> getSchemas() {
        return SCHEMAS;
    }

    /**
     * Opens the writable database, which runs the automatic migrations.
     */
    public void migrate() throws SQLiteConstraintException {
        // Only the side effect is wanted: opening the writable database makes the library run its
        // migrations now rather than on the first query. The returned handle is dropped, and a
        // constraint failure during migration reaches the caller.
        connection.getWritableDatabase();
    }

    @NonNull
    @Override
    public OrmaConnection getConnection() {
        return connection;
    }

    @WorkerThread
    public void transactionSync(@NonNull Runnable runnable) {
        // This blocks until the runnable finishes inside an exclusive transaction, so it must not
        // run on the main thread.
        connection.transactionSync(runnable);
    }

    @CheckResult
    public Completable transactionAsync(@NonNull Runnable runnable) {
        // Nothing runs until the returned Completable is subscribed, which is why the result has
        // to be used.
        return connection.transactionAsync(runnable);
    }

    public void transactionNonExclusiveSync(@NonNull Runnable runnable) {
        // This is the same as transactionSync but with a non-exclusive transaction. Unlike the
        // exclusive variant it carries no worker-thread annotation.
        connection.transactionNonExclusiveSync(runnable);
    }

    @CheckResult
    public Completable transactionNonExclusiveAsync(@NonNull Runnable runnable) {
        // This is deferred in the same way as transactionAsync; nothing runs until the Completable
        // is subscribed.
        return connection.transactionNonExclusiveAsync(runnable);
    }

    /**
     * Call {@link Single#create(Single.OnSubscribe)} internally.
     */
    @CheckResult
    public Single<Inserter<DocumentAnnotationThumbnail>> prepareInsertIntoDocumentAnnotationThumbnailAsObservable() {
        // The defaults are a conflict value of 0 and withoutAutoId true, the same values the
        // synchronous prepareInsert overloads use.
        return prepareInsertIntoDocumentAnnotationThumbnailAsObservable(0, true);
    }

    @CheckResult
    public Single<Inserter<DocumentAnnotationThumbnail>> prepareInsertIntoDocumentAnnotationThumbnailAsObservable(@OnConflict final int onConflict) {
        // Only onConflict is chosen by the caller; withoutAutoId stays true.
        return prepareInsertIntoDocumentAnnotationThumbnailAsObservable(onConflict, true);
    }

    @CheckResult
    public Single<Inserter<DocumentAnnotationThumbnail>> prepareInsertIntoDocumentAnnotationThumbnailAsObservable(@OnConflict final int onConflict,
                                                                                          final boolean withoutAutoId) {
        // Single.create defers construction, so a new Inserter is built on every subscription, on
        // whatever scheduler the subscriber uses, and never before.
        return Single.create(f -> f.onSuccess(new Inserter<DocumentAnnotationThumbnail>(connection, DocumentAnnotationThumbnail_Schema.INSTANCE, onConflict, withoutAutoId)));
    }

    /**
     * Creating an instance of {@code DocumentAnnotationThumbnail} from {@code Cursor}.
     */
    @NonNull
    public DocumentAnnotationThumbnail newDocumentAnnotationThumbnailFromCursor(@NonNull Cursor cursor) {
        // Columns are read starting at cursor index 0, so the cursor must list this model's
        // columns first and in schema order. A cursor from a join or a reordered projection gives
        // mismatched fields.
        return DocumentAnnotationThumbnail_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
    }

    @WorkerThread
    @NonNull
    public DocumentAnnotationThumbnail createDocumentAnnotationThumbnail(@NonNull ModelFactory<DocumentAnnotationThumbnail> factory) {
        // The model is produced through the factory under this connection; the annotation marks it
        // as database work that must stay off the main thread.
        return connection.createModel(DocumentAnnotationThumbnail_Schema.INSTANCE, factory);
    }

    /**
     * Create a relation object for the model {@code DocumentAnnotationThumbnail}.
     * {@code Relation} objects allow you to build queries in a type-safe way and have the ability to execute queries, to update the contents and to delete the selected rows.
     *
     * @return relation
     */
    @NonNull
    public DocumentAnnotationThumbnail_Relation relationOfDocumentAnnotationThumbnail() {
        // A fresh relation is returned on every call, so conditions added to one never leak into
        // another.
        return new DocumentAnnotationThumbnail_Relation(connection, DocumentAnnotationThumbnail_Schema.INSTANCE);
    }

    /**
     * @return selector.
     */
    @NonNull
    public DocumentAnnotationThumbnail_Selector selectFromDocumentAnnotationThumbnail() {
        // Each call starts an unfiltered selector; without conditions it selects every row of the
        // table.
        return new DocumentAnnotationThumbnail_Selector(connection, DocumentAnnotationThumbnail_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public DocumentAnnotationThumbnail_Updater updateDocumentAnnotationThumbnail() {
        // An updater with no conditions applies to every row of the table.
        return new DocumentAnnotationThumbnail_Updater(connection, DocumentAnnotationThumbnail_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public DocumentAnnotationThumbnail_Deleter deleteFromDocumentAnnotationThumbnail() {
        // A deleter with no conditions removes every row of the table.
        return new DocumentAnnotationThumbnail_Deleter(connection, DocumentAnnotationThumbnail_Schema.INSTANCE);
    }

    /**
     * Execute a one-shot insertion.
     *
     * @param entity a record to insert.
     */
    @WorkerThread
    public long insertIntoDocumentAnnotationThumbnail(@NonNull DocumentAnnotationThumbnail entity) {
        // This builds a new inserter for the single entity using the default conflict handling,
        // and returns the long result of execute. To insert many rows, reuse one inserter from
        // prepareInsertIntoDocumentAnnotationThumbnail instead.
        return prepareInsertIntoDocumentAnnotationThumbnail().execute(entity);
    }

    @WorkerThread
    public Inserter<DocumentAnnotationThumbnail> prepareInsertIntoDocumentAnnotationThumbnail() {
        // The defaults match the Single variants above: conflict value 0 and withoutAutoId true.
        return prepareInsertIntoDocumentAnnotationThumbnail(0, true);
    }

    /**
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<DocumentAnnotationThumbnail> prepareInsertIntoDocumentAnnotationThumbnail(@OnConflict final int onConflict) {
        return prepareInsertIntoDocumentAnnotationThumbnail(onConflict, true);
    }

    /**
     * Create an {@code Inserter} object for this model {@code DocumentAnnotationThumbnail}.
     *
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<DocumentAnnotationThumbnail> prepareInsertIntoDocumentAnnotationThumbnail(@OnConflict final int onConflict,
                                                                                             final boolean withoutAutoId) {
        return new Inserter<>(connection, DocumentAnnotationThumbnail_Schema.INSTANCE, onConflict, withoutAutoId);
    }

    /**
     * Call {@link Single#create(Single.OnSubscribe)} internally.
     */
    @CheckResult
    public Single<Inserter<Asset>> prepareInsertIntoAssetAsObservable() {
        // The defaults are a conflict value of 0 and withoutAutoId true.
        return prepareInsertIntoAssetAsObservable(0, true);
    }

    @CheckResult
    public Single<Inserter<Asset>> prepareInsertIntoAssetAsObservable(@OnConflict final int onConflict) {
        return prepareInsertIntoAssetAsObservable(onConflict, true);
    }

    @CheckResult
    public Single<Inserter<Asset>> prepareInsertIntoAssetAsObservable(@OnConflict final int onConflict,
                                                                                          final boolean withoutAutoId) {
        // A new Inserter is built lazily on each subscription.
        return Single.create(f -> f.onSuccess(new Inserter<Asset>(connection, Asset_Schema.INSTANCE, onConflict, withoutAutoId)));
    }

    /**
     * Creating an instance of {@code Asset} from {@code Cursor}.
     */
    @NonNull
    public Asset newAssetFromCursor(@NonNull Cursor cursor) {
        // Columns are read from cursor index 0 in Asset schema order.
        return Asset_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
    }

    @WorkerThread
    @NonNull
    public Asset createAsset(@NonNull ModelFactory<Asset> factory) {
        return connection.createModel(Asset_Schema.INSTANCE, factory);
    }

    /**
     * Create a relation object for the model {@code Asset}.
     * {@code Relation} objects allow you to build queries in a type-safe way and have the ability to execute queries, to update the contents and to delete the selected rows.
     *
     * @return relation
     */
    @NonNull
    public Asset_Relation relationOfAsset() {
        return new Asset_Relation(connection, Asset_Schema.INSTANCE);
    }

    /**
     * @return selector.
     */
    @NonNull
    public Asset_Selector selectFromAsset() {
        return new Asset_Selector(connection, Asset_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public Asset_Updater updateAsset() {
        // An updater with no conditions applies to every Asset row.
        return new Asset_Updater(connection, Asset_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public Asset_Deleter deleteFromAsset() {
        // A deleter with no conditions removes every Asset row.
        return new Asset_Deleter(connection, Asset_Schema.INSTANCE);
    }

    /**
     * Execute a one-shot insertion.
     *
     * @param entity a record to insert.
     */
    @WorkerThread
    public long insertIntoAsset(@NonNull Asset entity) {
        // A new inserter is built for each call; for many rows, reuse one inserter instead.
        return prepareInsertIntoAsset().execute(entity);
    }

    @WorkerThread
    public Inserter<Asset> prepareInsertIntoAsset() {
        return prepareInsertIntoAsset(0, true);
    }

    /**
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<Asset> prepareInsertIntoAsset(@OnConflict final int onConflict) {
        return prepareInsertIntoAsset(onConflict, true);
    }

    /**
     * Create an {@code Inserter} object for this model {@code Asset}.
     *
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<Asset> prepareInsertIntoAsset(@OnConflict final int onConflict,
                                                                                             final boolean withoutAutoId) {
        // withoutAutoId true lets the database assign the id.
        return new Inserter<>(connection, Asset_Schema.INSTANCE, onConflict, withoutAutoId);
    }

    /**
     * Call {@link Single#create(Single.OnSubscribe)} internally.
     */
    @CheckResult
    public Single<Inserter<DocumentSnapshotThumbnail>> prepareInsertIntoDocumentSnapshotThumbnailAsObservable() {
        return prepareInsertIntoDocumentSnapshotThumbnailAsObservable(0, true);
    }

    @CheckResult
    public Single<Inserter<DocumentSnapshotThumbnail>> prepareInsertIntoDocumentSnapshotThumbnailAsObservable(@OnConflict final int onConflict) {
        return prepareInsertIntoDocumentSnapshotThumbnailAsObservable(onConflict, true);
    }

    @CheckResult
    public Single<Inserter<DocumentSnapshotThumbnail>> prepareInsertIntoDocumentSnapshotThumbnailAsObservable(@OnConflict final int onConflict,
                                                                                          final boolean withoutAutoId) {
        // A new Inserter is built lazily on each subscription.
        return Single.create(f -> f.onSuccess(new Inserter<DocumentSnapshotThumbnail>(connection, DocumentSnapshotThumbnail_Schema.INSTANCE, onConflict, withoutAutoId)));
    }

    /**
     * Creating an instance of {@code DocumentSnapshotThumbnail} from {@code Cursor}.
     */
    @NonNull
    public DocumentSnapshotThumbnail newDocumentSnapshotThumbnailFromCursor(@NonNull Cursor cursor) {
        // Columns are read from cursor index 0 in DocumentSnapshotThumbnail schema order.
        return DocumentSnapshotThumbnail_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
    }

    @WorkerThread
    @NonNull
    public DocumentSnapshotThumbnail createDocumentSnapshotThumbnail(@NonNull ModelFactory<DocumentSnapshotThumbnail> factory) {
        return connection.createModel(DocumentSnapshotThumbnail_Schema.INSTANCE, factory);
    }

    /**
     * Create a relation object for the model {@code DocumentSnapshotThumbnail}.
     * {@code Relation} objects allow you to build queries in a type-safe way and have the ability to execute queries, to update the contents and to delete the selected rows.
     *
     * @return relation
     */
    @NonNull
    public DocumentSnapshotThumbnail_Relation relationOfDocumentSnapshotThumbnail() {
        return new DocumentSnapshotThumbnail_Relation(connection, DocumentSnapshotThumbnail_Schema.INSTANCE);
    }

    /**
     * @return selector.
     */
    @NonNull
    public DocumentSnapshotThumbnail_Selector selectFromDocumentSnapshotThumbnail() {
        return new DocumentSnapshotThumbnail_Selector(connection, DocumentSnapshotThumbnail_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public DocumentSnapshotThumbnail_Updater updateDocumentSnapshotThumbnail() {
        return new DocumentSnapshotThumbnail_Updater(connection, DocumentSnapshotThumbnail_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public DocumentSnapshotThumbnail_Deleter deleteFromDocumentSnapshotThumbnail() {
        // A deleter with no conditions removes every DocumentSnapshotThumbnail row.
        return new DocumentSnapshotThumbnail_Deleter(connection, DocumentSnapshotThumbnail_Schema.INSTANCE);
    }

    /**
     * Execute a one-shot insertion.
     *
     * @param entity a record to insert.
     */
    @WorkerThread
    public long insertIntoDocumentSnapshotThumbnail(@NonNull DocumentSnapshotThumbnail entity) {
        // A new inserter is built for each call, using the conflict value 0 and withoutAutoId true
        // defaults.
        return prepareInsertIntoDocumentSnapshotThumbnail().execute(entity);
    }

    @WorkerThread
    public Inserter<DocumentSnapshotThumbnail> prepareInsertIntoDocumentSnapshotThumbnail() {
        return prepareInsertIntoDocumentSnapshotThumbnail(0, true);
    }

    /**
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<DocumentSnapshotThumbnail> prepareInsertIntoDocumentSnapshotThumbnail(@OnConflict final int onConflict) {
        return prepareInsertIntoDocumentSnapshotThumbnail(onConflict, true);
    }

    /**
     * Create an {@code Inserter} object for this model {@code DocumentSnapshotThumbnail}.
     *
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<DocumentSnapshotThumbnail> prepareInsertIntoDocumentSnapshotThumbnail(@OnConflict final int onConflict,
                                                                                             final boolean withoutAutoId) {
        return new Inserter<>(connection, DocumentSnapshotThumbnail_Schema.INSTANCE, onConflict, withoutAutoId);
    }

    /**
     * Call {@link Single#create(Single.OnSubscribe)} internally.
     */
    @CheckResult
    public Single<Inserter<Document>> prepareInsertIntoDocumentAsObservable() {
        return prepareInsertIntoDocumentAsObservable(0, true);
    }

    @CheckResult
    public Single<Inserter<Document>> prepareInsertIntoDocumentAsObservable(@OnConflict final int onConflict) {
        return prepareInsertIntoDocumentAsObservable(onConflict, true);
    }

    @CheckResult
    public Single<Inserter<Document>> prepareInsertIntoDocumentAsObservable(@OnConflict final int onConflict,
                                                                                          final boolean withoutAutoId) {
        // A new Inserter is built lazily on each subscription.
        return Single.create(f -> f.onSuccess(new Inserter<Document>(connection, Document_Schema.INSTANCE, onConflict, withoutAutoId)));
    }

    /**
     * Creating an instance of {@code Document} from {@code Cursor}.
     */
    @NonNull
    public Document newDocumentFromCursor(@NonNull Cursor cursor) {
        // Columns are read from cursor index 0 in Document schema order.
        return Document_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
    }

    @WorkerThread
    @NonNull
    public Document createDocument(@NonNull ModelFactory<Document> factory) {
        return connection.createModel(Document_Schema.INSTANCE, factory);
    }

    /**
     * Create a relation object for the model {@code Document}.
     * {@code Relation} objects allow you to build queries in a type-safe way and have the ability to execute queries, to update the contents and to delete the selected rows.
     *
     * @return relation
     */
    @NonNull
    public Document_Relation relationOfDocument() {
        return new Document_Relation(connection, Document_Schema.INSTANCE);
    }

    /**
     * @return selector.
     */
    @NonNull
    public Document_Selector selectFromDocument() {
        return new Document_Selector(connection, Document_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public Document_Updater updateDocument() {
        return new Document_Updater(connection, Document_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public Document_Deleter deleteFromDocument() {
        // A deleter with no conditions removes every Document row.
        return new Document_Deleter(connection, Document_Schema.INSTANCE);
    }

    /**
     * Execute a one-shot insertion.
     *
     * @param entity a record to insert.
     */
    @WorkerThread
    public long insertIntoDocument(@NonNull Document entity) {
        // A new inserter is built for each call; for many rows, reuse one inserter instead.
        return prepareInsertIntoDocument().execute(entity);
    }

    @WorkerThread
    public Inserter<Document> prepareInsertIntoDocument() {
        return prepareInsertIntoDocument(0, true);
    }

    /**
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<Document> prepareInsertIntoDocument(@OnConflict final int onConflict) {
        return prepareInsertIntoDocument(onConflict, true);
    }

    /**
     * Create an {@code Inserter} object for this model {@code Document}.
     *
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<Document> prepareInsertIntoDocument(@OnConflict final int onConflict,
                                                                                             final boolean withoutAutoId) {
        return new Inserter<>(connection, Document_Schema.INSTANCE, onConflict, withoutAutoId);
    }

    /**
     * Call {@link Single#create(Single.OnSubscribe)} internally.
     */
    @CheckResult
    public Single<Inserter<RemoteAssetThumbnail>> prepareInsertIntoRemoteAssetThumbnailAsObservable() {
        return prepareInsertIntoRemoteAssetThumbnailAsObservable(0, true);
    }

    @CheckResult
    public Single<Inserter<RemoteAssetThumbnail>> prepareInsertIntoRemoteAssetThumbnailAsObservable(@OnConflict final int onConflict) {
        return prepareInsertIntoRemoteAssetThumbnailAsObservable(onConflict, true);
    }

    @CheckResult
    public Single<Inserter<RemoteAssetThumbnail>> prepareInsertIntoRemoteAssetThumbnailAsObservable(@OnConflict final int onConflict,
                                                                                          final boolean withoutAutoId) {
        // A new Inserter is built lazily on each subscription.
        return Single.create(f -> f.onSuccess(new Inserter<RemoteAssetThumbnail>(connection, RemoteAssetThumbnail_Schema.INSTANCE, onConflict, withoutAutoId)));
    }

    /**
     * Creating an instance of {@code RemoteAssetThumbnail} from {@code Cursor}.
     */
    @NonNull
    public RemoteAssetThumbnail newRemoteAssetThumbnailFromCursor(@NonNull Cursor cursor) {
        // Columns are read from cursor index 0 in RemoteAssetThumbnail schema order.
        return RemoteAssetThumbnail_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
    }

    @WorkerThread
    @NonNull
    public RemoteAssetThumbnail createRemoteAssetThumbnail(@NonNull ModelFactory<RemoteAssetThumbnail> factory) {
        return connection.createModel(RemoteAssetThumbnail_Schema.INSTANCE, factory);
    }

    /**
     * Create a relation object for the model {@code RemoteAssetThumbnail}.
     * {@code Relation} objects allow you to build queries in a type-safe way and have the ability to execute queries, to update the contents and to delete the selected rows.
     *
     * @return relation
     */
    @NonNull
    public RemoteAssetThumbnail_Relation relationOfRemoteAssetThumbnail() {
        return new RemoteAssetThumbnail_Relation(connection, RemoteAssetThumbnail_Schema.INSTANCE);
    }

    /**
     * @return selector.
     */
    @NonNull
    public RemoteAssetThumbnail_Selector selectFromRemoteAssetThumbnail() {
        return new RemoteAssetThumbnail_Selector(connection, RemoteAssetThumbnail_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public RemoteAssetThumbnail_Updater updateRemoteAssetThumbnail() {
        return new RemoteAssetThumbnail_Updater(connection, RemoteAssetThumbnail_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public RemoteAssetThumbnail_Deleter deleteFromRemoteAssetThumbnail() {
        // A deleter with no conditions removes every RemoteAssetThumbnail row.
        return new RemoteAssetThumbnail_Deleter(connection, RemoteAssetThumbnail_Schema.INSTANCE);
    }

    /**
     * Execute a one-shot insertion.
     *
     * @param entity a record to insert.
     */
    @WorkerThread
    public long insertIntoRemoteAssetThumbnail(@NonNull RemoteAssetThumbnail entity) {
        return prepareInsertIntoRemoteAssetThumbnail().execute(entity);
    }

    @WorkerThread
    public Inserter<RemoteAssetThumbnail> prepareInsertIntoRemoteAssetThumbnail() {
        return prepareInsertIntoRemoteAssetThumbnail(0, true);
    }

    /**
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<RemoteAssetThumbnail> prepareInsertIntoRemoteAssetThumbnail(@OnConflict final int onConflict) {
        return prepareInsertIntoRemoteAssetThumbnail(onConflict, true);
    }

    /**
     * Create an {@code Inserter} object for this model {@code RemoteAssetThumbnail}.
     *
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<RemoteAssetThumbnail> prepareInsertIntoRemoteAssetThumbnail(@OnConflict final int onConflict,
                                                                                             final boolean withoutAutoId) {
        return new Inserter<>(connection, RemoteAssetThumbnail_Schema.INSTANCE, onConflict, withoutAutoId);
    }

    /**
     * Call {@link Single#create(Single.OnSubscribe)} internally.
     */
    @CheckResult
    public Single<Inserter<Note>> prepareInsertIntoNoteAsObservable() {
        return prepareInsertIntoNoteAsObservable(0, true);
    }

    @CheckResult
    public Single<Inserter<Note>> prepareInsertIntoNoteAsObservable(@OnConflict final int onConflict) {
        return prepareInsertIntoNoteAsObservable(onConflict, true);
    }

    @CheckResult
    public Single<Inserter<Note>> prepareInsertIntoNoteAsObservable(@OnConflict final int onConflict,
                                                                                          final boolean withoutAutoId) {
        // A new Inserter is built lazily on each subscription.
        return Single.create(f -> f.onSuccess(new Inserter<Note>(connection, Note_Schema.INSTANCE, onConflict, withoutAutoId)));
    }

    /**
     * Creating an instance of {@code Note} from {@code Cursor}.
     */
    @NonNull
    public Note newNoteFromCursor(@NonNull Cursor cursor) {
        // Columns are read from cursor index 0 in Note schema order.
        return Note_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
    }

    @WorkerThread
    @NonNull
    public Note createNote(@NonNull ModelFactory<Note> factory) {
        return connection.createModel(Note_Schema.INSTANCE, factory);
    }

    /**
     * Create a relation object for the model {@code Note}.
     * {@code Relation} objects allow you to build queries in a type-safe way and have the ability to execute queries, to update the contents and to delete the selected rows.
     *
     * @return relation
     */
    @NonNull
    public Note_Relation relationOfNote() {
        return new Note_Relation(connection, Note_Schema.INSTANCE);
    }

    /**
     * @return selector.
     */
    @NonNull
    public Note_Selector selectFromNote() {
        return new Note_Selector(connection, Note_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public Note_Updater updateNote() {
        return new Note_Updater(connection, Note_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public Note_Deleter deleteFromNote() {
        // A deleter with no conditions removes every Note row.
        return new Note_Deleter(connection, Note_Schema.INSTANCE);
    }

    /**
     * Execute a one-shot insertion.
     *
     * @param entity a record to insert.
     */
    @WorkerThread
    public long insertIntoNote(@NonNull Note entity) {
        // A new inserter is built for each call; for many rows, reuse one inserter instead.
        return prepareInsertIntoNote().execute(entity);
    }

    @WorkerThread
    public Inserter<Note> prepareInsertIntoNote() {
        return prepareInsertIntoNote(0, true);
    }

    /**
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<Note> prepareInsertIntoNote(@OnConflict final int onConflict) {
        return prepareInsertIntoNote(onConflict, true);
    }

    /**
     * Create an {@code Inserter} object for this model {@code Note}.
     *
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<Note> prepareInsertIntoNote(@OnConflict final int onConflict,
                                                                                             final boolean withoutAutoId) {
        return new Inserter<>(connection, Note_Schema.INSTANCE, onConflict, withoutAutoId);
    }

    /**
     * Call {@link Single#create(Single.OnSubscribe)} internally.
     */
    @CheckResult
    public Single<Inserter<LocalAssetThumbnail>> prepareInsertIntoLocalAssetThumbnailAsObservable() {
        return prepareInsertIntoLocalAssetThumbnailAsObservable(0, true);
    }

    @CheckResult
    public Single<Inserter<LocalAssetThumbnail>> prepareInsertIntoLocalAssetThumbnailAsObservable(@OnConflict final int onConflict) {
        return prepareInsertIntoLocalAssetThumbnailAsObservable(onConflict, true);
    }

    @CheckResult
    public Single<Inserter<LocalAssetThumbnail>> prepareInsertIntoLocalAssetThumbnailAsObservable(@OnConflict final int onConflict,
                                                                                          final boolean withoutAutoId) {
        // A new Inserter is built lazily on each subscription.
        return Single.create(f -> f.onSuccess(new Inserter<LocalAssetThumbnail>(connection, LocalAssetThumbnail_Schema.INSTANCE, onConflict, withoutAutoId)));
    }

    /**
     * Creating an instance of {@code LocalAssetThumbnail} from {@code Cursor}.
     */
    @NonNull
    public LocalAssetThumbnail newLocalAssetThumbnailFromCursor(@NonNull Cursor cursor) {
        // Columns are read from cursor index 0 in LocalAssetThumbnail schema order.
        return LocalAssetThumbnail_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
    }

    @WorkerThread
    @NonNull
    public LocalAssetThumbnail createLocalAssetThumbnail(@NonNull ModelFactory<LocalAssetThumbnail> factory) {
        return connection.createModel(LocalAssetThumbnail_Schema.INSTANCE, factory);
    }

    /**
     * Create a relation object for the model {@code LocalAssetThumbnail}.
     * {@code Relation} objects allow you to build queries in a type-safe way and have the ability to execute queries, to update the contents and to delete the selected rows.
     *
     * @return relation
     */
    @NonNull
    public LocalAssetThumbnail_Relation relationOfLocalAssetThumbnail() {
        return new LocalAssetThumbnail_Relation(connection, LocalAssetThumbnail_Schema.INSTANCE);
    }

    /**
     * @return selector.
     */
    @NonNull
    public LocalAssetThumbnail_Selector selectFromLocalAssetThumbnail() {
        return new LocalAssetThumbnail_Selector(connection, LocalAssetThumbnail_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public LocalAssetThumbnail_Updater updateLocalAssetThumbnail() {
        return new LocalAssetThumbnail_Updater(connection, LocalAssetThumbnail_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public LocalAssetThumbnail_Deleter deleteFromLocalAssetThumbnail() {
        // A deleter with no conditions removes every LocalAssetThumbnail row.
        return new LocalAssetThumbnail_Deleter(connection, LocalAssetThumbnail_Schema.INSTANCE);
    }

    /**
     * Execute a one-shot insertion.
     *
     * @param entity a record to insert.
     */
    @WorkerThread
    public long insertIntoLocalAssetThumbnail(@NonNull LocalAssetThumbnail entity) {
        return prepareInsertIntoLocalAssetThumbnail().execute(entity);
    }

    @WorkerThread
    public Inserter<LocalAssetThumbnail> prepareInsertIntoLocalAssetThumbnail() {
        return prepareInsertIntoLocalAssetThumbnail(0, true);
    }

    /**
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<LocalAssetThumbnail> prepareInsertIntoLocalAssetThumbnail(@OnConflict final int onConflict) {
        return prepareInsertIntoLocalAssetThumbnail(onConflict, true);
    }

    /**
     * Create an {@code Inserter} object for this model {@code LocalAssetThumbnail}.
     *
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<LocalAssetThumbnail> prepareInsertIntoLocalAssetThumbnail(@OnConflict final int onConflict,
                                                                                             final boolean withoutAutoId) {
        return new Inserter<>(connection, LocalAssetThumbnail_Schema.INSTANCE, onConflict, withoutAutoId);
    }

    /**
     * Call {@link Single#create(Single.OnSubscribe)} internally.
     */
    @CheckResult
    public Single<Inserter<LocalAssetReference>> prepareInsertIntoLocalAssetReferenceAsObservable() {
        return prepareInsertIntoLocalAssetReferenceAsObservable(0, true);
    }

    @CheckResult
    public Single<Inserter<LocalAssetReference>> prepareInsertIntoLocalAssetReferenceAsObservable(@OnConflict final int onConflict) {
        return prepareInsertIntoLocalAssetReferenceAsObservable(onConflict, true);
    }

    @CheckResult
    public Single<Inserter<LocalAssetReference>> prepareInsertIntoLocalAssetReferenceAsObservable(@OnConflict final int onConflict,
                                                                                          final boolean withoutAutoId) {
        // A new Inserter is built lazily on each subscription.
        return Single.create(f -> f.onSuccess(new Inserter<LocalAssetReference>(connection, LocalAssetReference_Schema.INSTANCE, onConflict, withoutAutoId)));
    }

    /**
     * Creating an instance of {@code LocalAssetReference} from {@code Cursor}.
     */
    @NonNull
    public LocalAssetReference newLocalAssetReferenceFromCursor(@NonNull Cursor cursor) {
        // Columns are read from cursor index 0 in LocalAssetReference schema order.
        return LocalAssetReference_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
    }

    @WorkerThread
    @NonNull
    public LocalAssetReference createLocalAssetReference(@NonNull ModelFactory<LocalAssetReference> factory) {
        return connection.createModel(LocalAssetReference_Schema.INSTANCE, factory);
    }

    /**
     * Create a relation object for the model {@code LocalAssetReference}.
     * {@code Relation} objects allow you to build queries in a type-safe way and have the ability to execute queries, to update the contents and to delete the selected rows.
     *
     * @return relation
     */
    @NonNull
    public LocalAssetReference_Relation relationOfLocalAssetReference() {
        return new LocalAssetReference_Relation(connection, LocalAssetReference_Schema.INSTANCE);
    }

    /**
     * @return selector.
     */
    @NonNull
    public LocalAssetReference_Selector selectFromLocalAssetReference() {
        return new LocalAssetReference_Selector(connection, LocalAssetReference_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public LocalAssetReference_Updater updateLocalAssetReference() {
        return new LocalAssetReference_Updater(connection, LocalAssetReference_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public LocalAssetReference_Deleter deleteFromLocalAssetReference() {
        // A deleter with no conditions removes every LocalAssetReference row.
        return new LocalAssetReference_Deleter(connection, LocalAssetReference_Schema.INSTANCE);
    }

    /**
     * Execute a one-shot insertion.
     *
     * @param entity a record to insert.
     */
    @WorkerThread
    public long insertIntoLocalAssetReference(@NonNull LocalAssetReference entity) {
        return prepareInsertIntoLocalAssetReference().execute(entity);
    }

    @WorkerThread
    public Inserter<LocalAssetReference> prepareInsertIntoLocalAssetReference() {
        return prepareInsertIntoLocalAssetReference(0, true);
    }

    /**
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<LocalAssetReference> prepareInsertIntoLocalAssetReference(@OnConflict final int onConflict) {
        return prepareInsertIntoLocalAssetReference(onConflict, true);
    }

    /**
     * Create an {@code Inserter} object for this model {@code LocalAssetReference}.
     *
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<LocalAssetReference> prepareInsertIntoLocalAssetReference(@OnConflict final int onConflict,
                                                                                             final boolean withoutAutoId) {
        return new Inserter<>(connection, LocalAssetReference_Schema.INSTANCE, onConflict, withoutAutoId);
    }

    /**
     * Call {@link Single#create(Single.OnSubscribe)} internally.
     */
    @CheckResult
    public Single<Inserter<DocumentAnnotationSnapshotThumbnail>> prepareInsertIntoDocumentAnnotationSnapshotThumbnailAsObservable() {
        return prepareInsertIntoDocumentAnnotationSnapshotThumbnailAsObservable(0, true);
    }

    @CheckResult
    public Single<Inserter<DocumentAnnotationSnapshotThumbnail>> prepareInsertIntoDocumentAnnotationSnapshotThumbnailAsObservable(@OnConflict final int onConflict) {
        return prepareInsertIntoDocumentAnnotationSnapshotThumbnailAsObservable(onConflict, true);
    }

    @CheckResult
    public Single<Inserter<DocumentAnnotationSnapshotThumbnail>> prepareInsertIntoDocumentAnnotationSnapshotThumbnailAsObservable(@OnConflict final int onConflict,
                                                                                          final boolean withoutAutoId) {
        // A new Inserter is built lazily on each subscription.
        return Single.create(f -> f.onSuccess(new Inserter<DocumentAnnotationSnapshotThumbnail>(connection, DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE, onConflict, withoutAutoId)));
    }

    /**
     * Creating an instance of {@code DocumentAnnotationSnapshotThumbnail} from {@code Cursor}.
     */
    @NonNull
    public DocumentAnnotationSnapshotThumbnail newDocumentAnnotationSnapshotThumbnailFromCursor(@NonNull Cursor cursor) {
        // Columns are read from cursor index 0 in DocumentAnnotationSnapshotThumbnail schema
        // order.
        return DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
    }

    @WorkerThread
    @NonNull
    public DocumentAnnotationSnapshotThumbnail createDocumentAnnotationSnapshotThumbnail(@NonNull ModelFactory<DocumentAnnotationSnapshotThumbnail> factory) {
        return connection.createModel(DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE, factory);
    }

    /**
     * Create a relation object for the model {@code DocumentAnnotationSnapshotThumbnail}.
     * {@code Relation} objects allow you to build queries in a type-safe way and have the ability to execute queries, to update the contents and to delete the selected rows.
     *
     * @return relation
     */
    @NonNull
    public DocumentAnnotationSnapshotThumbnail_Relation relationOfDocumentAnnotationSnapshotThumbnail() {
        return new DocumentAnnotationSnapshotThumbnail_Relation(connection, DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE);
    }

    /**
     * @return selector.
     */
    @NonNull
    public DocumentAnnotationSnapshotThumbnail_Selector selectFromDocumentAnnotationSnapshotThumbnail() {
        return new DocumentAnnotationSnapshotThumbnail_Selector(connection, DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public DocumentAnnotationSnapshotThumbnail_Updater updateDocumentAnnotationSnapshotThumbnail() {
        return new DocumentAnnotationSnapshotThumbnail_Updater(connection, DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public DocumentAnnotationSnapshotThumbnail_Deleter deleteFromDocumentAnnotationSnapshotThumbnail() {
        // A deleter with no conditions removes every DocumentAnnotationSnapshotThumbnail row.
        return new DocumentAnnotationSnapshotThumbnail_Deleter(connection, DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE);
    }

    /**
     * Execute a one-shot insertion.
     *
     * @param entity a record to insert.
     */
    @WorkerThread
    public long insertIntoDocumentAnnotationSnapshotThumbnail(@NonNull DocumentAnnotationSnapshotThumbnail entity) {
        return prepareInsertIntoDocumentAnnotationSnapshotThumbnail().execute(entity);
    }

    @WorkerThread
    public Inserter<DocumentAnnotationSnapshotThumbnail> prepareInsertIntoDocumentAnnotationSnapshotThumbnail() {
        return prepareInsertIntoDocumentAnnotationSnapshotThumbnail(0, true);
    }

    /**
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<DocumentAnnotationSnapshotThumbnail> prepareInsertIntoDocumentAnnotationSnapshotThumbnail(@OnConflict final int onConflict) {
        return prepareInsertIntoDocumentAnnotationSnapshotThumbnail(onConflict, true);
    }

    /**
     * Create an {@code Inserter} object for this model {@code DocumentAnnotationSnapshotThumbnail}.
     *
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<DocumentAnnotationSnapshotThumbnail> prepareInsertIntoDocumentAnnotationSnapshotThumbnail(@OnConflict final int onConflict,
                                                                                             final boolean withoutAutoId) {
        return new Inserter<>(connection, DocumentAnnotationSnapshotThumbnail_Schema.INSTANCE, onConflict, withoutAutoId);
    }

    /**
     * Call {@link Single#create(Single.OnSubscribe)} internally.
     */
    @CheckResult
    public Single<Inserter<DocumentThumbnail>> prepareInsertIntoDocumentThumbnailAsObservable() {
        return prepareInsertIntoDocumentThumbnailAsObservable(0, true);
    }

    @CheckResult
    public Single<Inserter<DocumentThumbnail>> prepareInsertIntoDocumentThumbnailAsObservable(@OnConflict final int onConflict) {
        return prepareInsertIntoDocumentThumbnailAsObservable(onConflict, true);
    }

    @CheckResult
    public Single<Inserter<DocumentThumbnail>> prepareInsertIntoDocumentThumbnailAsObservable(@OnConflict final int onConflict,
                                                                                          final boolean withoutAutoId) {
        // A new Inserter is built lazily on each subscription.
        return Single.create(f -> f.onSuccess(new Inserter<DocumentThumbnail>(connection, DocumentThumbnail_Schema.INSTANCE, onConflict, withoutAutoId)));
    }

    /**
     * Creating an instance of {@code DocumentThumbnail} from {@code Cursor}.
     */
    @NonNull
    public DocumentThumbnail newDocumentThumbnailFromCursor(@NonNull Cursor cursor) {
        // Columns are read from cursor index 0 in DocumentThumbnail schema order.
        return DocumentThumbnail_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
    }

    @WorkerThread
    @NonNull
    public DocumentThumbnail createDocumentThumbnail(@NonNull ModelFactory<DocumentThumbnail> factory) {
        return connection.createModel(DocumentThumbnail_Schema.INSTANCE, factory);
    }

    /**
     * Create a relation object for the model {@code DocumentThumbnail}.
     * {@code Relation} objects allow you to build queries in a type-safe way and have the ability to execute queries, to update the contents and to delete the selected rows.
     *
     * @return relation
     */
    @NonNull
    public DocumentThumbnail_Relation relationOfDocumentThumbnail() {
        return new DocumentThumbnail_Relation(connection, DocumentThumbnail_Schema.INSTANCE);
    }

    /**
     * @return selector.
     */
    @NonNull
    public DocumentThumbnail_Selector selectFromDocumentThumbnail() {
        return new DocumentThumbnail_Selector(connection, DocumentThumbnail_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public DocumentThumbnail_Updater updateDocumentThumbnail() {
        return new DocumentThumbnail_Updater(connection, DocumentThumbnail_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public DocumentThumbnail_Deleter deleteFromDocumentThumbnail() {
        // A deleter with no conditions removes every DocumentThumbnail row.
        return new DocumentThumbnail_Deleter(connection, DocumentThumbnail_Schema.INSTANCE);
    }

    /**
     * Execute a one-shot insertion.
     *
     * @param entity a record to insert.
     */
    @WorkerThread
    public long insertIntoDocumentThumbnail(@NonNull DocumentThumbnail entity) {
        return prepareInsertIntoDocumentThumbnail().execute(entity);
    }

    @WorkerThread
    public Inserter<DocumentThumbnail> prepareInsertIntoDocumentThumbnail() {
        return prepareInsertIntoDocumentThumbnail(0, true);
    }

    /**
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<DocumentThumbnail> prepareInsertIntoDocumentThumbnail(@OnConflict final int onConflict) {
        return prepareInsertIntoDocumentThumbnail(onConflict, true);
    }

    /**
     * Create an {@code Inserter} object for this model {@code DocumentThumbnail}.
     *
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<DocumentThumbnail> prepareInsertIntoDocumentThumbnail(@OnConflict final int onConflict,
                                                                                             final boolean withoutAutoId) {
        return new Inserter<>(connection, DocumentThumbnail_Schema.INSTANCE, onConflict, withoutAutoId);
    }

    /**
     * Call {@link Single#create(Single.OnSubscribe)} internally.
     */
    @CheckResult
    public Single<Inserter<CacheFile>> prepareInsertIntoCacheFileAsObservable() {
        return prepareInsertIntoCacheFileAsObservable(0, true);
    }

    @CheckResult
    public Single<Inserter<CacheFile>> prepareInsertIntoCacheFileAsObservable(@OnConflict final int onConflict) {
        return prepareInsertIntoCacheFileAsObservable(onConflict, true);
    }

    @CheckResult
    public Single<Inserter<CacheFile>> prepareInsertIntoCacheFileAsObservable(@OnConflict final int onConflict,
                                                                                          final boolean withoutAutoId) {
        // A new Inserter is built lazily on each subscription.
        return Single.create(f -> f.onSuccess(new Inserter<CacheFile>(connection, CacheFile_Schema.INSTANCE, onConflict, withoutAutoId)));
    }

    /**
     * Creating an instance of {@code CacheFile} from {@code Cursor}.
     */
    @NonNull
    public CacheFile newCacheFileFromCursor(@NonNull Cursor cursor) {
        // Columns are read from cursor index 0 in CacheFile schema order.
        return CacheFile_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
    }

    @WorkerThread
    @NonNull
    public CacheFile createCacheFile(@NonNull ModelFactory<CacheFile> factory) {
        return connection.createModel(CacheFile_Schema.INSTANCE, factory);
    }

    /**
     * Create a relation object for the model {@code CacheFile}.
     * {@code Relation} objects allow you to build queries in a type-safe way and have the ability to execute queries, to update the contents and to delete the selected rows.
     *
     * @return relation
     */
    @NonNull
    public CacheFile_Relation relationOfCacheFile() {
        return new CacheFile_Relation(connection, CacheFile_Schema.INSTANCE);
    }

    /**
     * @return selector.
     */
    @NonNull
    public CacheFile_Selector selectFromCacheFile() {
        return new CacheFile_Selector(connection, CacheFile_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public CacheFile_Updater updateCacheFile() {
        return new CacheFile_Updater(connection, CacheFile_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public CacheFile_Deleter deleteFromCacheFile() {
        // A deleter with no conditions removes every CacheFile row.
        return new CacheFile_Deleter(connection, CacheFile_Schema.INSTANCE);
    }

    /**
     * Execute a one-shot insertion.
     *
     * @param entity a record to insert.
     */
    @WorkerThread
    public long insertIntoCacheFile(@NonNull CacheFile entity) {
        return prepareInsertIntoCacheFile().execute(entity);
    }

    @WorkerThread
    public Inserter<CacheFile> prepareInsertIntoCacheFile() {
        return prepareInsertIntoCacheFile(0, true);
    }

    /**
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<CacheFile> prepareInsertIntoCacheFile(@OnConflict final int onConflict) {
        return prepareInsertIntoCacheFile(onConflict, true);
    }

    /**
     * Create an {@code Inserter} object for this model {@code CacheFile}.
     *
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<CacheFile> prepareInsertIntoCacheFile(@OnConflict final int onConflict,
                                                                                             final boolean withoutAutoId) {
        return new Inserter<>(connection, CacheFile_Schema.INSTANCE, onConflict, withoutAutoId);
    }

    /**
     * Call {@link Single#create(Single.OnSubscribe)} internally.
     */
    @CheckResult
    public Single<Inserter<Server>> prepareInsertIntoServerAsObservable() {
        return prepareInsertIntoServerAsObservable(0, true);
    }

    @CheckResult
    public Single<Inserter<Server>> prepareInsertIntoServerAsObservable(@OnConflict final int onConflict) {
        return prepareInsertIntoServerAsObservable(onConflict, true);
    }

    @CheckResult
    public Single<Inserter<Server>> prepareInsertIntoServerAsObservable(@OnConflict final int onConflict,
                                                                                          final boolean withoutAutoId) {
        // A new Inserter is built lazily on each subscription.
        return Single.create(f -> f.onSuccess(new Inserter<Server>(connection, Server_Schema.INSTANCE, onConflict, withoutAutoId)));
    }

    /**
     * Creating an instance of {@code Server} from {@code Cursor}.
     */
    @NonNull
    public Server newServerFromCursor(@NonNull Cursor cursor) {
        // Columns are read from cursor index 0 in Server schema order.
        return Server_Schema.INSTANCE.newModelFromCursor(connection, cursor, 0);
    }

    @WorkerThread
    @NonNull
    public Server createServer(@NonNull ModelFactory<Server> factory) {
        return connection.createModel(Server_Schema.INSTANCE, factory);
    }

    /**
     * Create a relation object for the model {@code Server}.
     * {@code Relation} objects allow you to build queries in a type-safe way and have the ability to execute queries, to update the contents and to delete the selected rows.
     *
     * @return relation
     */
    @NonNull
    public Server_Relation relationOfServer() {
        return new Server_Relation(connection, Server_Schema.INSTANCE);
    }

    /**
     * @return selector.
     */
    @NonNull
    public Server_Selector selectFromServer() {
        return new Server_Selector(connection, Server_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public Server_Updater updateServer() {
        return new Server_Updater(connection, Server_Schema.INSTANCE);
    }

    @WorkerThread
    @NonNull
    public Server_Deleter deleteFromServer() {
        // A deleter with no conditions removes every Server row.
        return new Server_Deleter(connection, Server_Schema.INSTANCE);
    }

    /**
     * Execute a one-shot insertion.
     *
     * @param entity a record to insert.
     */
    @WorkerThread
    public long insertIntoServer(@NonNull Server entity) {
        return prepareInsertIntoServer().execute(entity);
    }

    @WorkerThread
    public Inserter<Server> prepareInsertIntoServer() {
        return prepareInsertIntoServer(0, true);
    }

    /**
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<Server> prepareInsertIntoServer(@OnConflict final int onConflict) {
        return prepareInsertIntoServer(onConflict, true);
    }

    /**
     * Create an {@code Inserter} object for this model {@code Server}.
     *
     * @param onConflict {@code ON CONFLICT} clause instructing how to deal with a constraint conflict.
     */
    @WorkerThread
    public Inserter<Server> prepareInsertIntoServer(@OnConflict final int onConflict,
                                                                                             final boolean withoutAutoId) {
        // withoutAutoId true lets the database assign the id; false writes the entity's own id
        // value.
        return new Inserter<>(connection, Server_Schema.INSTANCE, onConflict, withoutAutoId);
    }

}
