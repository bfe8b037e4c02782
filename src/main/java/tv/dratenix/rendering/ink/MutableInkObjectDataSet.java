/*
 * Accumulates a drawable set of ink objects, built directly or by merging successive updates from
 * other InkObjectDataSet instances. Live objects sit in mContents and removed ids pile up in
 * mGarbage. An optional base collection can sit underneath, unless the ignore-base flag switches
 * it off. merge compares generations so that only newer, continuous updates apply, and mutations
 * raise mDirty so callers can tell that the set changed. clear or recycle readies the instance for
 * reuse: recycle keeps the last valid dimensions, while clear forgets them.
 */
package tv.dratenix.rendering.ink;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;

import tv.dratenix.support.Iterables;
import tv.dratenix.support.LoiLog;
import tv.dratenix.support.Predicate;

public final class MutableInkObjectDataSet implements InkObjectDataSet
{
    /**
     * Generation of the last applied data; -1 means unknown, which disables both generation checks
     * in merge.
     */
    private long mGeneration;
    /**
     * Width and height start as NaN, and the setters here only replace them with values that are
     * neither NaN nor 0.
     */
    private float mWidth;
    private float mHeight;
    /**
     * Objects lying beneath mContents; null when none is attached.
     */
    private Iterable<InkObjectData> mBase;
    private final InkObjectDataMap mContents;
    /**
     * Ids removed so far, in removal order and possibly repeated; trimContents and isEmpty hide
     * content objects whose id appears here.
     */
    private final ArrayList<String> mGarbage;
    /**
     * When true, any base is disregarded: attachBase becomes a no-op and isEmpty skips mBase.
     */
    private boolean mIgnoreBase;
    /**
     * Raised by merge and by the add, remove and attachBase methods; only clear and recycle lower
     * it.
     */
    private boolean mDirty;

    public MutableInkObjectDataSet()
    {
        this.mGeneration = -1;
        this.mWidth = Float.NaN;
        this.mHeight = Float.NaN;
        this.mContents = new InkObjectDataMap();
        this.mGarbage = new ArrayList<String>();
    }

    @Override
    public long getGeneration()
    {
        return mGeneration;
    }

    @Override
    public float getWidth()
    {
        return mWidth;
    }

    @Override
    public float getHeight()
    {
        return mHeight;
    }

    @NonNull
    @Override
    public Iterable<InkObjectData> getContents()
    {
        return mContents;
    }

    @Nullable
    @Override
    public Iterable<String> tryGetGarbage()
    {
        return mGarbage;
    }

    @Override
    public boolean isIgnoreBase()
    {
        return mIgnoreBase;
    }

    @Override
    public long getBaseGeneration()
    {
        // A mutable set never reports a base generation, so merging one into another skips the
        // continuity check.
        return -1;
    }

    @Nullable
    @Override
    public Iterable<InkObjectData> tryGetBase()
    {
        return mBase;
    }

    @Override
    public boolean isDirty()
    {
        return mDirty;
    }

    @Override
    public Iterable<InkObjectData> trimContents()
    {
        // Filters by id against garbage, so an object re-added after its id was removed stays
        // hidden: removeObject("a") followed by adding object a leaves a in mContents but not in
        // the returned list.
        final HashSet<String> garbageSet = new HashSet<String>(mGarbage);
        final ArrayList<InkObjectData> trimmed = new ArrayList<InkObjectData>();
        for( InkObjectData i : mContents )
        {
            if( !garbageSet.contains( i.getId() ) )
                trimmed.add(i);
        }
        return trimmed;
    }

    public void clear()
    {
        // Returns every field to its constructed state, including NaN dimensions.
        this.mGeneration = -1;
        this.mWidth = Float.NaN;
        this.mHeight = Float.NaN;
        this.mContents.clear();
        this.mGarbage.clear();
        this.mIgnoreBase = false;
        this.mBase = null;
        this.mDirty = false;
    }

    public void recycle( float width, float height, long generation )
    {
        // Empties the set for reuse under a new generation and keeps the current dimensions unless
        // a valid one is given; for example, recycle(0, 600, 5) keeps the old width and sets the
        // height to 600.
        mGeneration = generation;
        if( !Float.isNaN(width) && width != 0 )
            mWidth = width;
        if( !Float.isNaN(height) && height != 0 )
            mHeight = height;
        mContents.clear();
        mGarbage.clear();
        mIgnoreBase = false;
        mBase = null;
        mDirty = false;
    }

    public void recycle( float width, float height )
    {
        recycle( width, height, -1 );
    }

    public void recycle()
    {
        // Reuses the set with the same dimensions and the unknown generation -1.
        recycle( mWidth, mHeight );
    }

    public void merge( InkObjectDataSet other ) throws UncontinuousDataException
    {
        // Refuses an update built on a later generation than this set holds; for example, a set at
        // generation 3 throws for an update based on generation 5.
        if( mGeneration >= 0 && other.getBaseGeneration() >= 0 && mGeneration < other.getBaseGeneration() )
            throw new UncontinuousDataException();
        // Updates that are not newer are dropped silently: at generation 5, an update of
        // generation 5 or 4 changes nothing.
        if( mGeneration >= 0 && other.getGeneration() >= 0 && mGeneration >= other.getGeneration() )
            return;
        // From here other is newer or a generation is unknown, so its generation is adopted even
        // when it is -1.
        mGeneration = other.getGeneration();
        if( !Float.isNaN(other.getWidth()) && other.getWidth() != 0 && mWidth != other.getWidth() )
        {
            LoiLog.d( "width changed( " + mWidth + " -> " + other.getWidth() + " )" );
            mWidth = other.getWidth();
        }
        if( !Float.isNaN(other.getHeight()) && other.getHeight() != 0 && mHeight != other.getHeight() )
        {
            LoiLog.d( "height changed( " + mHeight + " -> " + other.getHeight() + " )" );
            mHeight = other.getHeight();
        }
        // Additions run before removals, so an id that other both contains and lists as garbage
        // ends up removed.
        addObjects( other.getContents() );
        removeObjects( other.tryGetGarbage() );
        // Once set, ignore-base sticks, and later merges cannot attach a base again.
        if( other.isIgnoreBase() )
            makeIgnoreBase();
        else
        {
            Iterable<InkObjectData> base = other.tryGetBase();
            if( base != null )
                attachBase( base );
        }
        // Marked dirty even when other carried no changes.
        mDirty = true;
    }

    public void addObject( InkObjectData object )
    {
        if( object == null )
            return;
        mContents.add(object);
        mDirty = true;
    }

    public void removeObject( String id )
    {
        if( id == null )
            return;
        mContents.remove(id);
        // The id is recorded as garbage even when no object with that id was present.
        mGarbage.add(id);
        mDirty = true;
    }

    public void addObjects( Iterable<InkObjectData> objects )
    {
        if( objects == null )
            return;
        for( InkObjectData i : objects )
        {
            mContents.add(i);
            // mDirty rises only if at least one object is iterated; an empty iterable leaves it
            // unchanged.
            mDirty = true;
        }
    }

    public void removeObjects( Iterable<String> ids )
    {
        if( ids == null )
            return;
        for( String i : ids )
        {
            mContents.remove(i);
            mGarbage.add(i);
            mDirty = true;
        }
    }

    public void attachBase( float width, float height, Iterable<InkObjectData> base )
    {
        // While ignore-base is set, the whole call is ignored, including the given width and
        // height.
        if( mIgnoreBase )
            return;
        if( !Float.isNaN(width) && width != 0 )
            mWidth = width;
        if( !Float.isNaN(height) && height != 0 )
            mHeight = height;
        mBase = base;
        mDirty = true;
    }

    public void attachBase( Iterable<InkObjectData> base )
    {
        // Passing the current dimensions leaves them unchanged.
        attachBase( mWidth, mHeight, base );
    }

    public void makeIgnoreBase()
    {
        // Leaves mBase and mDirty untouched; isEmpty and merge read this flag rather than the
        // stored base.
        mIgnoreBase = true;
    }

    @Override
    public boolean isEmpty()
    {
        // A used, non-empty base makes the set non-empty regardless of contents.
        if( !isIgnoreBase() && mBase != null )
        {
            if( Iterables.any(mBase) )
                return false;
        }
        if( mContents.size() > 0 )
        {
            // With garbage present, the set is empty only if every content id is also garbage;
            // without garbage, any content means non-empty.
            if( mGarbage.size() > 0 )
            {
                final HashSet<String> garbageSet = new HashSet<String>(mGarbage);
                return !Iterables.any(
                    mContents,
                    new Predicate<InkObjectData>()
                    {
                        @Override
                        public boolean apply( InkObjectData value )
                        {
                            return !garbageSet.contains( value.getId() );
                        }
                    }
                );
            }
            return false;
        }
        return true;
    }
}
