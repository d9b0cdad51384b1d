/*
 * Lists a recipe's steps in a RecyclerView and lets the user reorder, delete, add or open them.
 * The recipe's JSON step array is read into a list of step models built from a database connection
 * that is opened in onCreate and closed in onDestroy; a trailing null in that list is the add row.
 * That same list object is shared with the adapter, so a step's list index matches its JSON index,
 * and moves, taps on the delete icon and inserts change both together. Rows alternate sides by
 * position parity. Taps start the picker or detail screen through the hosting StepActivity, whose
 * results come back via addStep and refresh. The view must exist before setIsInEditMode, addStep
 * or refresh are called, since they use the adapter and drag callback made in onCreateView.
 */
package guru.cup.coffee.recipes.edit.process;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import guru.cup.coffee.R;
import guru.cup.coffee.recipes.data.StepHelper;
import guru.cup.coffee.recipes.edit.process.detail.StepDetailActivity;
import guru.cup.coffee.recipes.edit.process.steppicker.StepPickerActivity;
import guru.cup.db.DB;
import guru.cup.db.model.RecipeModel;
import guru.cup.db.model.StepModel;
import guru.cup.helper.JsonUtils;
import guru.cup.helper.interfaces.ItemTouchHelperAdapter;
import guru.cup.helper.interfaces.OnItemClickListener;
import guru.cup.helper.interfaces.OnStartDragListener;
import guru.cup.helper.interfaces.SimpleItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepFragment extends Fragment implements OnStartDragListener {

    /**
     * Argument key for the recipe passed to newInstance; the saved-state key below takes over once
     * the fragment has been recreated.
     */
    private static final String RECIPE_MODEL_EXTRA_KEY = "STEPS";
    private static final String RECIPE_MODEL_BUNDLE_KEY = "RECIPE_MODEL";
    /**
     * Owned here and handed by reference to the adapter, so clear, add and remove on it are
     * exactly what the adapter shows.
     */
    private List<StepModel> stepModelList = new ArrayList<>();
    private SQLiteDatabase db;
    private StepAdapter stepAdapter;
    private OnItemClickListener<StepModel> listener;
    private SimpleItemTouchHelperCallback callback;
    private ItemTouchHelper itemTouchHelper;
    private RecipeModel recipeModel;
    private HashSet<StepViewHolder> viewHolders = new HashSet<>();

    public static StepFragment newInstance(RecipeModel recipeModel) {
        final StepFragment fragment = new StepFragment();
        final Bundle args = new Bundle();
        args.putParcelable(RECIPE_MODEL_EXTRA_KEY, recipeModel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the step click listener; anything else fails at
            // attach with a message naming the context.
            this.listener = (OnItemClickListener<StepModel>) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnItemClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over arguments, so a recipe edited before recreation is not replaced by
        // the one first passed in.
        if (savedInstanceState != null) {
            this.recipeModel = savedInstanceState.getParcelable(RECIPE_MODEL_BUNDLE_KEY);
        } else if ((getArguments() != null)) {
            this.recipeModel = getArguments().getParcelable(RECIPE_MODEL_EXTRA_KEY);
        }

        // The database must be open before loadSteps, because each step model is built from it.
        final DB dbHelper = new DB(getContext());
        db = dbHelper.getWritableDatabase();

        try {
            loadSteps();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the connection opened in onCreate, so nothing here may query it after destroy.
        db.close();
        super.onDestroy();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // itemTouchHelper is created in onCreateView, so drags can only start once the view
        // exists.
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(RECIPE_MODEL_BUNDLE_KEY, recipeModel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_step, container, false);
        final RecyclerView recyclerView = root.findViewById(R.id.list);
        // The adapter keeps its own recipe reference, which addStep and refresh update alongside
        // this fragment's.
        stepAdapter = new StepAdapter(getContext(), this.recipeModel, this.stepModelList, listener, this);
        recyclerView.setAdapter(stepAdapter);

        // The callback routes item touch events to the adapter as its ItemTouchHelperAdapter; drag
        // and drop is switched by setIsInEditMode.
        callback = new SimpleItemTouchHelperCallback(stepAdapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        return root;
    }

    private void loadSteps() throws JSONException {
        // Rebuilds from scratch, so calling it again from refresh does not duplicate rows; list
        // index i matches JSON step i.
        stepModelList.clear();
        final JSONArray steps = this.recipeModel.getSteps();
        for (int i = 0; i < steps.length(); i++) {
            final JSONObject item = steps.getJSONObject(i);
            final String templateId = item.getString("templateId");
            final StepModel stepModel = new StepModel(db, templateId);
            stepModelList.add(stepModel);
        }
        // trailing null entry is the "add step" item
        stepModelList.add(null);
    }

    /**
     * Reorders the recipe's JSON steps to match the current order of the step list.
     */
    void sortSteps(RecipeModel recipeModel) {
        // Null entries are skipped, and list steps with no matching JSON entry are dropped. For
        // example, list [B, A, null] with JSON [A, B] gives [B, A]. Each JSON entry is taken from
        // a copy once, so two list steps with the same id keep both entries, in order.
        final JSONArray recipeModelSteps = new JSONArray(JsonUtils.asList(recipeModel.getSteps()));

        try {
            // takeFromSteps throws on an entry without a "templateId", which aborts the loop and
            // leaves the recipe's steps as they were.
            final JSONArray sortedArray = new JSONArray();
            for (StepModel step : stepModelList) {
                final JSONObject stepJson = step != null ? takeFromSteps(recipeModelSteps, step.getId()) : null;
                if (stepJson != null) {
                    sortedArray.put(sortedArray.length(), stepJson);
                }
            }
            recipeModel.setSteps(sortedArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search that takes out of steps and returns the first entry whose "templateId" equals
     * stepId, or null if none matches.
     */
    private JSONObject takeFromSteps(JSONArray steps, String stepId) throws JSONException {
        // Returns right after removing the match, so the index shift caused by the removal never
        // skips an entry.
        for (int i = 0; i < steps.length(); i++) {
            final JSONObject jsonObject = steps.getJSONObject(i);
            if (jsonObject.getString("templateId").equals(stepId)) {
                steps.remove(i);
                return jsonObject;
            }
        }
        return null;
    }

    void addStep(StepModel stepModel, RecipeModel recipeModel) {
        // Index of the trailing add row; the new step goes in front of it so the add row stays
        // last. For [A, B, null], size 3, the step goes in at 2 giving [A, B, C, null], and rows 2
        // and 3 are rebound.
        final int stepsSize = stepModelList.size() - 1;
        stepModelList.add(stepsSize, stepModel);
        // Both references are replaced so later binds and deletes work on the recipe returned by
        // the picker.
        this.recipeModel = recipeModel;
        this.stepAdapter.recipeModel = recipeModel;
        // Announces the inserted row, then rebinds it and every later row, because numbering and
        // left/right sides shift for them.
        stepAdapter.notifyItemInserted(stepsSize);
        stepAdapter.notifyItemRangeChanged(stepsSize, stepModelList.size() - stepsSize);
    }

    void refresh(RecipeModel recipeModel) {
        // Used after the detail screen returns; the whole list is rebuilt from the returned recipe
        // and every row rebound.
        this.recipeModel = recipeModel;
        try {
            loadSteps();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        stepAdapter.recipeModel = recipeModel;
        stepAdapter.notifyDataSetChanged();
    }

    void setIsInEditMode(boolean isEdit) {
        // Rows are rebound so each shows or hides its drag handle and delete icon for the new
        // mode.
        callback.setDragAndDropEnabled(isEdit);
        stepAdapter.setInEditMode(isEdit);
        stepAdapter.notifyDataSetChanged();
    }

    private class StepAdapter extends RecyclerView.Adapter<StepViewHolder> implements ItemTouchHelperAdapter {

        /**
         * Put on the delete icon of the add row only; cleared at the top of every bind because
         * holders are reused for other rows.
         */
        public static final String TAG_IS_LAST_ADD_ITEM = "lastItem";
        private final List<StepModel> steps;
        private final LayoutInflater layoutInflater;
        private final Context context;
        private final OnItemClickListener<StepModel> listener;
        private final OnStartDragListener mDragStartListener;
        /**
         * Also gates row clicks: while editing, rows can't be tapped open.
         */
        private boolean isInEditMode = false;
        private RecipeModel recipeModel;

        private StepAdapter(Context context,
                            RecipeModel recipeModel,
                            List<StepModel> steps,
                            OnItemClickListener<StepModel> listener,
                            OnStartDragListener dragListener) {
            this.steps = steps;
            this.context = context;
            this.recipeModel = recipeModel;
            this.layoutInflater = LayoutInflater.from(context);
            this.listener = listener;
            this.mDragStartListener = dragListener;
        }

        @Override
        public StepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View root = layoutInflater.inflate(R.layout.edit_recipe_item, parent, false);
            return new StepViewHolder(root);
        }

        @Override
        public void onBindViewHolder(final StepViewHolder holder, final int position) {
            final StepModel step = steps.get(position);
            viewHolders.add(holder);
            holder.deleteIcon.setTag(null);

            // In edit mode the plain background replaces the selector, and pressing the drag
            // handle starts a drag at once; returning false leaves the touch unconsumed.
            if (isInEditMode) {
                holder.selectorHolder.setBackgroundResource(android.R.color.transparent);
                holder.dragIndicator.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            mDragStartListener.onStartDrag(holder);
                        }
                        return false;
                    }
                });
            } else {
                holder.selectorHolder.setBackgroundResource(R.drawable.red_selector);
            }

            if (isInEditMode) {
                // getLastPosition is the list size, so this is the last row, the add row, which
                // can be neither dragged nor deleted.
                if (position == getLastPosition() - 1) {
                    holder.dragIndicator.setVisibility(View.INVISIBLE);
                    holder.deleteIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.dragIndicator.setVisibility(View.VISIBLE);
                    holder.deleteIcon.setVisibility(View.VISIBLE);
                }
            } else {
                // GONE rather than INVISIBLE, so outside edit mode the handle and delete icon take
                // no space.
                holder.dragIndicator.setVisibility(View.GONE);
                holder.deleteIcon.setVisibility(View.GONE);
            }

            // Removes the step at the row's current index in the list and in the JSON, which a
            // delete not yet rebound may have shifted. The full refresh after 300 ms lets the
            // remove animation play before numbering and sides are rebound.
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int at = holder.getAdapterPosition();
                    // A row already removed and still fading out has no index left.
                    if (at == RecyclerView.NO_POSITION) return;
                    steps.remove(at);
                    notifyItemRemoved(at);
                    final JSONArray stepsJson = recipeModel.getSteps();
                    recipeModel.setSteps(JsonUtils.remove(at, stepsJson));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    }, 300);
                }
            });


            final String stepName;
            final int imgId;
            if (step == null) {
                holder.deleteIcon.setTag(TAG_IS_LAST_ADD_ITEM);
                //show add icon
                imgId = R.drawable.icon_add_light_blue;
                stepName = null;
            } else {
                // The step's icon name is looked up as a drawable in this package, and its label
                // resource comes from StepHelper by step id.
                imgId = context.getResources().getIdentifier(step.getIconId(), "drawable", context.getPackageName());
                final int stringId = StepHelper.getStepDetailDataForId(step.getId());
                stepName = context.getString(stringId);
            }

            // The add row alone in the list, when the recipe has no steps, is shown centred
            // instead of on a side.
            if (step == null && position == 0) {
                holder.addCenter.setVisibility(View.VISIBLE);
                holder.leftView.setVisibility(View.GONE);
                holder.rightView.setVisibility(View.GONE);
            } else {
                holder.addCenter.setVisibility(View.GONE);
                // Odd positions use the left half and even ones the right, so rows zigzag:
                // position 0 right, 1 left, 2 right.
                if (position % 2 == 1) {
                    holder.leftView.setVisibility(View.VISIBLE);
                    holder.rightView.setVisibility(View.GONE);
                } else {
                    holder.leftView.setVisibility(View.GONE);
                    holder.rightView.setVisibility(View.VISIBLE);
                }
            }


            // Icon, value and name are written only into the half picked by parity; the other half
            // is hidden, so what it last held does not show.
            final ImageView icon = (position % 2) == 1 ? holder.leftIcon : holder.rightIcon;
            final TextView valueView = (position % 2) == 1 ? holder.leftValue : holder.rightValue;
            final TextView nameView = (position % 2) == 1 ? holder.leftName : holder.rightName;

            icon.setImageResource(imgId);

            if (step != null) {
                // The value line lists this step's ingredients joined by ", " and is hidden when
                // there are none.
                final String valueString = getValueString(step, position);
                valueView.setVisibility(valueString.isEmpty() ? View.GONE : View.VISIBLE);
                valueView.setText(valueString);
            } else {
                // The add row never shows a value line.
                valueView.setVisibility(View.GONE);
            }

            // The add row has a null name and stays unnumbered; a step at position 2 is shown as
            // "3. " followed by its name.
            final String name = TextUtils.isEmpty(stepName) ? stepName : (position + 1) + ". " + stepName;
            nameView.setText(name);

            if (isInEditMode) {
                // Clearing the listener keeps taps in edit mode from opening the picker or detail
                // screen.
                holder.itemView.setOnClickListener(null);
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Intent intent;
                        final int requestCode;
                        // Tapping the add row opens the step picker; any other row opens its
                        // details along with its position. Results arrive in
                        // StepActivity.onActivityResult under the matching request code, which is
                        // why the context is cast to it.
                        if (step == null) {
                            //pick new step
                            intent = StepPickerActivity.createIntent(context, recipeModel);
                            requestCode = StepActivity.STEP_PICKER_ACTIVITY;
                        } else {
                            //show step details
                            intent = StepDetailActivity.createIntent(context, recipeModel, step, position);
                            requestCode = StepActivity.STEP_DETAIL_ACTIVITY;
                        }
                        ((StepActivity) context).startActivityForResult(intent, requestCode);
                    }
                });
            }

            final View topDotsView = position % 2 == 1 ? holder.leftTopDotsView : holder.rightTopDotsView;
            final View bottomDotsView = position % 2 == 1 ? holder.leftBottomDotsView : holder.rightBottomDotsView;
            // Connecting dots: the first row has none above and the last none below. With [A, B,
            // null], row 0 shows only bottom dots, row 1 both, row 2 only top; a lone add row
            // shows none.
            if (position == 0 && steps.size() == 1) {
                setDotsViewVisibility(topDotsView, bottomDotsView, View.GONE, View.GONE);
            } else if (position == 0) {
                setDotsViewVisibility(topDotsView, bottomDotsView, View.GONE, View.VISIBLE);
            } else if (position == (steps.size() - 1)) {
                setDotsViewVisibility(topDotsView, bottomDotsView, View.VISIBLE, View.GONE);
            } else {
                setDotsViewVisibility(topDotsView, bottomDotsView, View.VISIBLE, View.VISIBLE);
            }
        }

        private String getValueString(StepModel step, int position) {
            final List<String> ingredientForStep = recipeModel.getIngredientForStep(step, context, position);
            return ingredientForStep.isEmpty() ? "" : join(", ", ingredientForStep);
        }

        private String join(String delim, Iterable<?> array) {
            // Writes the separator only between items, so [a, b, c] gives "a, b, c" and an empty
            // input gives "".
            StringBuilder sb = new StringBuilder(64);
            Iterator<?> it = array.iterator();
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) sb.append(delim);
            }
            return sb.toString();
        }

        private void setDotsViewVisibility(View topView, View bottomView, int top, int bottom) {
            topView.setVisibility(top);
            bottomView.setVisibility(bottom);
        }

        @Override
        public int getItemCount() {
            return steps.size();
        }

        private void setInEditMode(boolean isInEditMode) {
            this.isInEditMode = isInEditMode;
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // Refuses any move onto the last index, so a step can never take the add row's place
            // at the end. List and JSON swap the same two indices, which keeps them aligned.
            if (toPosition == (steps.size() - 1)) {
                return false;
            }
            Collections.swap(steps, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            final JSONArray steps = recipeModel.getSteps();
            final JSONArray swapedSteps = JsonUtils.swap(fromPosition, toPosition, steps);
            recipeModel.setSteps(swapedSteps);
            return true;
        }

        @Override
        public void onItemRemoved(int position) {
            // Removes from list and JSON at the same index, then rebinds every row because
            // numbering and sides after it shift.
            steps.remove(position);
            final JSONArray steps = recipeModel.getSteps();
            recipeModel.setSteps(JsonUtils.remove(position, steps));
            notifyDataSetChanged();
        }

        @Override
        public void onItemCleared() {
            // Rebinds every row so numbering, sides and dots match the order left by a move.
            notifyDataSetChanged();
        }

        @Override
        public int getLastPosition() {
            // Counts the add row too, so it equals getItemCount.
            return steps.size();
        }
    }

    /**
     * Holds both halves of a row; a bind fills only the half its position parity picks and hides
     * the other.
     */
    public static class StepViewHolder extends RecyclerView.ViewHolder {
        private final TextView rightName;
        private final TextView rightValue;
        private final TextView leftName;
        private final TextView leftValue;
        private final ImageView rightIcon;
        private final ImageView leftIcon;
        private final View leftTopDotsView;
        private final View rightTopDotsView;
        private final View leftBottomDotsView;
        private final View rightBottomDotsView;
        private final View leftView;
        private final View rightView;
        private final View dragIndicator;
        private final View deleteIcon;
        private final View selectorHolder;
        private final View addCenter;

        private StepViewHolder(View root) {
            super(root);
            rightName = root.findViewById(R.id.right_name);
            rightValue = root.findViewById(R.id.right_value);
            leftName = root.findViewById(R.id.left_name);
            leftValue = root.findViewById(R.id.left_value);
            rightIcon = root.findViewById(R.id.right_icon);
            leftIcon = root.findViewById(R.id.left_icon);
            leftTopDotsView = root.findViewById(R.id.left_top_dots_view);
            rightTopDotsView = root.findViewById(R.id.right_top_dots_view);
            leftBottomDotsView = root.findViewById(R.id.left_bottom_dots_view);
            rightBottomDotsView = root.findViewById(R.id.right_bottom_dots_view);
            leftView = root.findViewById(R.id.left);
            rightView = root.findViewById(R.id.right);
            dragIndicator = root.findViewById(R.id.drag_indicator);
            deleteIcon = root.findViewById(R.id.iconRemove);
            selectorHolder = root.findViewById(R.id.selectorHolder);
            addCenter = root.findViewById(R.id.addItem);
        }

        public void clearView() {
            leftTopDotsView.setVisibility(View.GONE);
            leftBottomDotsView.setVisibility(View.GONE);
            rightTopDotsView.setVisibility(View.GONE);
            rightBottomDotsView.setVisibility(View.GONE);
        }
    }
}
