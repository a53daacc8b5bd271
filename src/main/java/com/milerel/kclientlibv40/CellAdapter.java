/*
 * Supplies a RecyclerView with cells for a LooperControl. Each cell is a FormLayout sized once,
 * when it is created, from the host's layout sizes. On bind, any record the cell showed before is
 * detached, and then the record at that position attaches itself. The selected cell is marked in
 * one of two ways: the host's single selectionOverlay is moved into it, or its background is
 * recolored. Recycling detaches the record and clears the cell's link to the host.
 */
package com.milerel.kclientlibv40;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

public class CellAdapter extends RecyclerView.Adapter
{
    private final LooperControl host;

    public CellAdapter(LooperControl host)
    {
        this.host = host;
    }

    @Override
    public int getItemCount() {
        // Read from host.recordCount on every call, so records must hold at least that many
        // entries, because onBindViewHolder indexes records[pos].
        return host.recordCount.get();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos)
    {
        FormLayout cell = (FormLayout) ((RecyclerViewHolder)holder).itemView;

        // A reused cell may still carry the group it showed before, so it is detached and cleared
        // before the new record attaches.
        if (cell.group != null)
        {
            cell.group.detachView();
            cell.group = null;
        }


        cell.control = host;
        cell.setBackgroundColor(host.backgroundColor);
        // Later binds and onViewRecycled find the attached record only through cell.group.
        host.records[pos].attachView(cell);

        // selection mode 2 overlays the selected cell, mode 3 recolors its background
        if (pos != host.selectedIndex)
        {
            // In mode 2 a non-selected cell must not keep the overlay, which may be left over from
            // an earlier selection.
            if (host.selectionMode == 2 && cell.indexOfChild(host.selectionOverlay) >= 0)
            {
                cell.removeView(host.selectionOverlay);
            }
        }
        else
        {
            if (host.selectionMode == 2)
            {
                // The overlay is a single View shared by every cell and can have only one parent.
                // It is therefore taken from its previous cell first, then sized to this cell and
                // added as the last child at (0,0) so it draws on top.
                if (cell.indexOfChild(host.selectionOverlay) < 0)
                {
                    FormLayout layout2 = (FormLayout) host.selectionOverlay.getParent();
                    if (layout2 != null)
                        layout2.removeView(host.selectionOverlay);

                    host.selectionOverlay.fixedWidth = cell.fixedWidth;
                    host.selectionOverlay.fixedHeight = cell.fixedHeight;

                    cell.addView(host.selectionOverlay, cell.getChildCount(), new AbsoluteLayout.LayoutParams(cell.fixedWidth, cell.fixedHeight, 0, 0));
                }
            }
            else if (host.selectionMode == 3)
            {
                cell.setBackgroundColor(host.selectionColor);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        FormLayout cell = new FormLayout(host.dialog, null, parent.getContext());

        // Sizes use the dialog's coordIndex at creation time; binding never recomputes them.
        cell.fixedWidth = host.dialog.scaleValueAt(host.layoutSizes[host.dialog.coordIndex].width, 1);
        cell.fixedHeight = host.dialog.scaleValueAt(host.layoutSizes[host.dialog.coordIndex].height, 2);

        // The listeners pass formId and tabOrder but not the clicked position, so every cell fires
        // the same action.
        if (host.flagX1)
        {
            cell.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                    new ActionExecutor(new Handler(), host.dialog).runAction(host.dialog.formId, host.tabOrder, "X1");
                }
            });
        }

        if (host.flagX18)
        {
            cell.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View view)
                {
                    new ActionExecutor(new Handler(), host.dialog).runAction(host.dialog.formId, host.tabOrder, "X18");
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
        }

        return new RecyclerViewHolder(cell);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder u)
    {
        FormLayout cell = (FormLayout)((RecyclerViewHolder)u).itemView;
        // Cells with no attached group are left untouched.
        if (cell.group != null)
        {
            cell.group.detachView();
            cell.group = null;
            cell.control = null;
            System.gc();
        }
    }

}
