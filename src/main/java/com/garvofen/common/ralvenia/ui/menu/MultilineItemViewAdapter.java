/*
 * Splits one BaseAdapter's items into consecutive lines and exposes each line as its own
 * LineAdapter, so a separate list view can show it. Every per-line lookup recomputes line sizes
 * and starts with computeRanges, then maps a line-relative position to a data adapter index. A
 * DataObserver on the data adapter forwards changes to every line and to the listener.
 */
package com.garvofen.common.ralvenia.ui.menu;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultilineItemViewAdapter
{
    /**
     * Interface for listening to changes in the content layout.
     *
     */
    public interface IMultilineDataSetChangedListener {
        /**
         * Called when the data set to be viewed changes.
         * @param adapter The data adapter being viewed.
         */
        void onMultilineDataSetChanged(BaseAdapter adapter);
    }

    private List lineAdapters;
    private BaseAdapter adapter;
    private IMultilineDataSetChangedListener listener;
    /**
     * Lines take at least this many items while items remain; starts at 4.
     */
    private int minItemsPerLine;
    private DataSetObserver dataObserver;

    public MultilineItemViewAdapter(BaseAdapter initialAdapter)
    {
        lineAdapters = new ArrayList();
        adapter = null;
        listener = null;
        minItemsPerLine = 4;
        // Created before setAdapter runs so it can be registered with the initial adapter.
        dataObserver = new DataObserver(this);
        setAdapter(initialAdapter);
    }

    /**
     * Returns {sizes, starts}, or one-element zero arrays with no lines. Each line takes
     * max(minItemsPerLine, items / lines) until the items run out, then the remainder goes one
     * item per line from the first, so the sizes add up to the item count. Example: 10 items, 3
     * lines and minimum 2 give 4,3,3 starting at 0,4,7; minimum 4 gives 4,4,2 starting at 0,4,8.
     * Needs a data adapter.
     */
    private Object[] computeRanges()
    {
        int lineCount = lineAdapters.size();
        int itemCount = adapter.getCount();
        if(lineCount == 0)
            return (new Object[] {
                new int[1], new int[1]
            });
        int lineSizes[] = new int[lineCount];
        int lineStarts[] = new int[lineCount];
        int perLine = Math.max(minItemsPerLine, itemCount / lineCount);
        int assigned = 0;
        int size = 0;
        for(int line = 0; line != lineCount; line++)
        {
            if(assigned + perLine > itemCount)
                size = itemCount - assigned;
            else
                size = perLine;
            lineSizes[line] = size;
            assigned += size;
        }

        int offset = 0;
        for(int line = 0; line != lineCount; line++)
        {
            lineStarts[line] = offset;
            // Hand out the remaining items one per line.
            if(assigned < itemCount)
            {
                lineSizes[line]++;
                assigned++;
            }
            offset += lineSizes[line];
        }

        return (new Object[] {
            lineSizes, lineStarts
        });
    }

    public View getView(int line, int position, View convertView, ViewGroup parent)
    {
        Object ranges[] = computeRanges();
        // The line's start plus the position gives the data index; e.g. position 1 on a line
        // starting at 4 is item 5.
        int index = ((int[])(int[])ranges[1])[line] + position;
        return adapter.getView(index, convertView, parent);
    }

    public synchronized BaseAdapter getAdapter()
    {
        return adapter;
    }

    public Object getItem(int line, int position)
    {
        Object ranges[] = computeRanges();
        int index = ((int[])(int[])ranges[1])[line] + position;
        return adapter.getItem(index);
    }

    /**
     * Zero or negative counts are ignored. New lines get adapters for their index and extra ones
     * are dropped from the end; no one is notified here.
     */
    public void setLineCount(int lineCount)
    {
        if(lineCount <= 0)
            return;
        if(lineAdapters.size() < lineCount)
        {
            for(int line = lineAdapters.size(); line != lineCount; line++)
                lineAdapters.add(new LineAdapter(this, line));

            return;
        }
        if(lineAdapters.size() > lineCount)
        {
            for(; lineAdapters.size() > lineCount; lineAdapters.remove(lineAdapters.size() - 1));
        }
    }

    /**
     * Moves the observer from the old adapter to the new one, and every line and the listener are
     * told even when the new adapter is null.
     */
    public synchronized void setAdapter(BaseAdapter newAdapter)
    {
        if(adapter != null)
            adapter.unregisterDataSetObserver(dataObserver);
        adapter = newAdapter;
        if(newAdapter != null)
            newAdapter.registerDataSetObserver(dataObserver);
        notifyLinesChanged();
    }

    public void setListener(IMultilineDataSetChangedListener listener)
    {
        this.listener = listener;
    }

    public long getItemId(int line, int position)
    {
        Object ranges[] = computeRanges();
        int index = ((int[])(int[])ranges[1])[line] + position;
        return adapter.getItemId(index);
    }

    public void invalidateLines()
    {
        for(Iterator iterator = lineAdapters.iterator(); iterator.hasNext();)
        {
            BaseAdapter lineAdapter = (BaseAdapter)iterator.next();
            lineAdapter.notifyDataSetInvalidated();
        }

    }

    /**
     * With a single line the minimum has no effect, since that line's share max(minimum, items)
     * covers every item, so only multi-line layouts are refreshed.
     */
    public synchronized void setMinItemsPerLine(int minItems)
    {
        if(minItems != minItemsPerLine)
        {
            minItemsPerLine = minItems;
            if(lineAdapters.size() > 1)
                notifyLinesChanged();
        }
    }

    /**
     * Null when no data adapter is set or the line doesn't exist yet.
     */
    public BaseAdapter getLineAdapter(int line)
    {
        if(adapter != null && line < lineAdapters.size())
            return (BaseAdapter)lineAdapters.get(line);
        else
            return null;
    }

    public void notifyLinesChanged()
    {
        for(Iterator iterator = lineAdapters.iterator(); iterator.hasNext(); ((BaseAdapter)iterator.next()).notifyDataSetChanged());
        if(listener != null)
            listener.onMultilineDataSetChanged(adapter);
    }

    public int getLineSize(int line)
    {
        Object ranges[] = computeRanges();
        return ((int[])(int[])ranges[0])[line];
    }

    /** Changes of the data adapter reach the lines. */
    static final class DataObserver extends DataSetObserver
    {
        private final MultilineItemViewAdapter owner;

        DataObserver(MultilineItemViewAdapter owner)
        {
            this.owner = owner;
        }

        @Override
        public void onChanged()
        {
            owner.notifyLinesChanged();
        }

        /**
         * An invalidation only reaches the lines; the listener isn't told.
         */
        @Override
        public void onInvalidated()
        {
            owner.invalidateLines();
        }
    }

    /** One line: its share of the data adapter's items. */
    static final class LineAdapter extends BaseAdapter
    {
        private final MultilineItemViewAdapter owner;
        private final int line;

        LineAdapter(MultilineItemViewAdapter owner, int line)
        {
            this.owner = owner;
            this.line = line;
        }

        @Override
        public int getCount()
        {
            // Without a data adapter the line is empty, rather than reaching computeRanges.
            return owner.getAdapter() == null ? 0 : owner.getLineSize(line);
        }

        @Override
        public Object getItem(int position)
        {
            return owner.getItem(line, position);
        }

        @Override
        public long getItemId(int position)
        {
            return owner.getItemId(line, position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            return owner.getView(line, position, convertView, parent);
        }
    }
}
