/*
 * Dialog listing shelves (label masters) in a drag-and-drop list, with an edit mode for renaming,
 * deleting and reordering them and a prompt for adding one. The dialog only reports user actions
 * to its ShelfManagerInterface handler and never changes labelMasters itself, so any change
 * appears once a new list arrives through setLabelMasters, which also redraws the rows. showEdit
 * is the shared state: the edit button flips it, the adapter reads it on every row build, and show
 * resets it to off. Outside edit mode a row tap selects that shelf and closes the dialog.
 */
package jp.co.telvador.viewstockcore.ui.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.terlici.dragndroplist.DragNDropAdapter;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.ArrayList;
import java.util.List;

import jp.co.telvador.viewstockcore.R;
import jp.co.telvador.viewstockcore.db.LabelMaster;

public class ShelfManagerDialog extends Dialog {
    ShelfManagerInterface shelfManagerHandler;

    /**
     * Held by reference and read directly by the adapter, so rows change only after
     * setLabelMasters notifies it.
     */
    List<LabelMaster> labelMasters = new ArrayList<>();
    /**
     * Null until onCreate runs, which is why show checks it.
     */
    TextView editButton;
    boolean showEdit = false;
    Context context;

    ShelfManagerAdapter shelfManagerAdapter = new ShelfManagerAdapter();

    public ShelfManagerDialog(@NonNull Context context, ShelfManagerInterface handler) {
        super(context);
        this.context = context;
        shelfManagerHandler = handler;
    }

    public void setLabelMasters(List<LabelMaster> labelMasters) {
        this.labelMasters = labelMasters;
        shelfManagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView at the end of onCreate, since Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View contentView = getLayoutInflater().inflate(R.layout.dialog_shelf_manage, null);

        final DragNDropListView shelf_list = (DragNDropListView) contentView.findViewById(R.id.shelf_list);
        shelf_list.setDragNDropAdapter(shelfManagerAdapter);
        shelf_list.setFixItemCount(10);
        shelf_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps in edit mode are ignored so that renaming or dragging a row doesn't also
                // select it and close the dialog.
                if(!showEdit) {
                    shelfManagerHandler.selectItem(position);
                    dismiss();
                }
            }
        });

        editButton = (TextView)contentView.findViewById(R.id.edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter builds every row from showEdit, so notifying it is what shows or
                // hides the edit controls.
                showEdit = !showEdit;
                if (showEdit)
                    editButton.setText("終了");
                else
                    editButton.setText("編集");
                shelfManagerAdapter.notifyDataSetChanged();
            }
        });

        TextView addBoolshelfButton = (TextView)contentView.findViewById(R.id.add);
        addBoolshelfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh input field is built for each prompt, so no earlier text carries over.
                final EditText editText = new EditText(context);
                editText.setSingleLine(true);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                final AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.shelf_name)
                        .setView(editText)
                        .setPositiveButton(R.string.add_shelf_confirm, null)
                        .setNegativeButton(R.string.add_shelf_cancel, null)
                        .create();
                dialog.show();
                // The positive listener is attached after show because the button exists only once
                // the dialog is shown, and attaching it here rather than through the builder keeps
                // the prompt open when the name is rejected.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = editText.getText().toString();
                        if(!name.isEmpty()) {
                            // 重複チェック
                            boolean isDuplicate = false;
                            // The duplicate check is exact and case-sensitive, so "Shelf" passes
                            // even when "shelf" exists.
                            for (LabelMaster lm : labelMasters) {
                                if(lm.getLabelName().equals(name)) {
                                    isDuplicate = true;
                                    break;
                                }

                            }
                            if(isDuplicate) {
                                Toast.makeText(context,  R.string.please_input_shelf_name_again, Toast.LENGTH_LONG).show();
                            } else {
                                shelfManagerHandler.addShelf(name);
                                dialog.dismiss();
                                // Makes the list scroll to its last row whenever its data next
                                // changes.
                                shelf_list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                            }

                        } else {
                            Toast.makeText(context, R.string.please_input_shelf_name, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });

        setContentView(contentView);
    }

    @Override
    public void show() {
        // Each opening starts outside edit mode, even if the dialog was closed while editing.
        showEdit = false;
        if(editButton != null)
            editButton.setText("編集");
        super.show();
    }

    /**
     * Adapter over labelMasters for the drag-and-drop list; positions passed to the handler are
     * indexes into that list.
     */
    private class ShelfManagerAdapter extends BaseAdapter implements DragNDropAdapter {

        @Override
        public int getCount() {
            return labelMasters.size();
        }

        @Override
        public Object getItem(int position) {
            return labelMasters.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are label ids, which onItemDrop receives as id.
            return labelMasters.get(position).getLabelId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LabelMaster labelMaster = labelMasters.get(position);
            // A new row is inflated on every call and convertView is ignored, so listeners and
            // enabled state never carry over from another row.
            View view = getLayoutInflater().inflate(R.layout.item_shelf_manage, null);

            final EditText nameField = (EditText)view.findViewById(R.id.shelf_name);
            nameField.setTag(position);
            nameField.setText(labelMaster.getLabelName());

            // Rows start read-only; only the edit-mode branch below re-enables the field.
            nameField.setEnabled(false);
            nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Any editor action, not only Done, triggers the rename; an empty name is
                    // consumed without renaming, and the old name comes from the labelMaster
                    // captured when this row was built.
                    if(actionId == EditorInfo.IME_ACTION_DONE) {
                        v.clearFocus();
                    }
                    Log.i("==========",nameField.getText().toString());
                    if(nameField.getText().toString().equals("")) return true;
                    if(nameField.getText().toString()!=null) {
                        shelfManagerHandler.renameShelf(labelMaster.getLabelName(), nameField.getText().toString());
                    }
                    return false;
                }
            });
            ImageView deleteBoolshelfButton = (ImageView)view.findViewById(R.id.delete);
            deleteBoolshelfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirmation is asked whenever the shelf holds a book, since its books are
                    // deleted too; an empty shelf goes at once.
                    if (labelMaster.getBookLabelLinks().size() > 0) {
                        new AlertDialog.Builder(context)
                                .setMessage(R.string.delete_books_in_shelf_confirm)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both paths pass true, so deleting a shelf always asks
                                        // the handler to delete its books as well.
                                        shelfManagerHandler.deleteShelf(position, true);
                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
                    } else {
                        shelfManagerHandler.deleteShelf(position, true);
                    }
                }
            });

            ImageView dragHandler = (ImageView)view.findViewById(R.id.order_handler);
            // The row with label id 1 never shows delete, drag or rename controls: with showEdit
            // on, a shelf of id 7 gets all three while id 1 stays read-only.
            if(showEdit && labelMasters.get(position).getLabelId() != 1) {
                deleteBoolshelfButton.setVisibility(View.VISIBLE);
                dragHandler.setVisibility(View.VISIBLE);
                nameField.setCursorVisible(true);
                nameField.setFocusableInTouchMode(true);
                nameField.requestFocus();
                nameField.setEnabled(true);
            } else {
                deleteBoolshelfButton.setVisibility(View.GONE);
                dragHandler.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public int getDragHandler() {
            // Drags start only from this handle view, which getView hides outside edit mode, so
            // reordering is possible only while editing.
            return R.id.order_handler;
        }

        @Override
        public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
            Log.e("drag" , position + "");
        }

        @Override
        public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
            // A drop at position 0 is ignored, so nothing can move into the first row: dragging
            // row 3 to 0 does nothing while 3 to 1 calls reorder(3, 1). The adapter isn't notified
            // here; the new order shows once setLabelMasters delivers it.
            if (endPosition != 0)
            {
                Log.e("drag" , startPosition +"," + endPosition + "," + id);
                shelfManagerHandler.reorder(startPosition, endPosition);
            }
        }
    }
}
