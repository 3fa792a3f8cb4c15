package com.obvetra.miniatlas.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlenex.views.EditView;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.obvetra.miniatlas.modeldata.ModelData;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.openintents.colorpicker.ColorPickerActivity;

/**
 * EditFragment est la fragment qui contient la view d'édition.
 */
public class EditFragment extends Fragment {
    /**
     * Bundle and argument keys are prefixed with the class name so they do not collide with keys
     * of other components.
     */
    private static final String BASE = EditFragment.class.getCanonicalName();
    public static final String TAG = BASE + ".TAG";
    public static final String PAGE_PARAMETER = BASE + ".PAGE";
    public static final String EDITED_IMAGE_PARAMETER = BASE + ".EDITED_IMAGE";
    public static final String STROKE_INSTANCE_NAME = BASE + ".STROKE";
    public static final String EDIT_MODE_INSTANCE_NAME = BASE + ".EDIT_MODE";
    public static final String DRAW_COLOR_INSTANCE_NAME = BASE + ".DRAW_COLOR";
    public static final String STROKE_SIZE_INSTANCE_NAME = BASE + ".STROKE_SIZE";
    public static final String TEXT_SIZE_INSTANCE_NAME = BASE + ".TEXT_SIZE";
    public static final String DRAW_TEXT_COLOR_INSTANCE_NAME = BASE + ".TEXT_COLOR";
    private EditView mEditView;
    private ArrayList<EditView.Stroke> mStrokes;
    private int mCurrentSelectedColor;
    private EditView.EditMode mEditMode;
    private int mStrokeSize, mTextSize;

    /**
     * Code de requête pour la fenêtre de sélection de couleurs.
     */
    public static final int COLOR_PICKER_REQUEST_CODE = 1;
    /**
     * Données de l'application
     */
    private ModelData mModelData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mModelData = ModelData.getInstance();
        // Signale à la Fragment qu'elle a un menu d'options (sauvegarde et bouton home).
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout de la view
        View v;
        // Layouts differ from API 11 on, where the action bar is available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {

            v = inflater.inflate(R.layout.edit_fragment, null);
        } else
        {
            v = inflater.inflate(R.layout.edit_fragment_prehoneycomb, null);
        }

        mEditView = (EditView) v.findViewById(R.id.edit_view);
        // With PAGE_PARAMETER the page opens either from its saved edit or, when none exists, as a
        // blank page image. Without it the edited image for EDITED_IMAGE_PARAMETER is loaded,
        // defaulting to 0.
        if (getArguments().containsKey(PAGE_PARAMETER)) {
            // Récupère le numéro de page
            int page = getArguments().getInt(PAGE_PARAMETER, 0);

            // Si la page a déjà été éditée, récupère l'image éditée.
            EditView.EditedImage editedImage = mModelData.getEditedImage(page);
            if (editedImage == null) {
                mEditView.setImagePage(page);
            } else {
                mEditView.setEditedImage(editedImage);
            }
        } else {
            // Récupère le numéro de la carte éditée
            int editedPage = getArguments().getInt(EDITED_IMAGE_PARAMETER, 0);

            // Récupère l'image éditée de la page
            EditView.EditedImage editedImage = mModelData.getEditedImage(editedPage);
            mEditView.setEditedImage(editedImage);
        }

        // Restitue les données préalablement sauvegardées
        if (savedInstanceState != null) {
            mStrokes = (ArrayList<EditView.Stroke>) savedInstanceState.getSerializable(STROKE_INSTANCE_NAME);
            // Falls back to PENCIL when no mode was saved. The ordinal indexes values(), so it
            // must come from the same enum order that saved it.
            int editModeOrdinal = savedInstanceState.getInt(EDIT_MODE_INSTANCE_NAME, EditView.EditMode.PENCIL.ordinal());
            mEditMode = EditView.EditMode.values()[editModeOrdinal];
            // Only read when a saved state exists; fresh starts use the defaults below.
            mCurrentSelectedColor = savedInstanceState.getInt(DRAW_COLOR_INSTANCE_NAME);
            mEditView.setStrokes(mStrokes);
            mEditView.setEditMode(mEditMode);
            mStrokeSize = savedInstanceState.getInt(STROKE_SIZE_INSTANCE_NAME);
            mTextSize = savedInstanceState.getInt(TEXT_SIZE_INSTANCE_NAME);
        } else {
            // Cas par défaut - couleur noire, taille de tracé 5, taille de texte 15
            mCurrentSelectedColor = Color.BLACK;
            // Both defaults are entries of the size list (positions 0 and 2), so the tool listener
            // can find them in the spinner.
            mStrokeSize = 5;
            mTextSize = 15;
        }

        // Couleur initial du pinceau
        mEditView.setCurrentColor(mCurrentSelectedColor);

        // Récupère les références des spinner relatif à la sélection des tools et la sélection
        // de la taille des tracés.
        Spinner toolSpinner = (Spinner) v.findViewById(R.id.tool_spinner);
        Spinner strokeSizeSpinner = (Spinner) v.findViewById(R.id.stroke_size_spinner);

        // Ajoute les adapter pour modifier le contenu des spinner.
        toolSpinner.setAdapter(mToolAdapter);
        strokeSizeSpinner.setAdapter(mStrokeSizeAdapter);

        // Listener de la sélection lors du choix d'une tool ou de la taille d'un tracé.
        toolSpinner.setOnItemSelectedListener(mToolSelectedListener);
        strokeSizeSpinner.setOnItemSelectedListener(mStrokeSizeSelectedListener);

        // Listener relatif aux sélections de couleurs, annulations et rétabilissement des tracés.
        v.findViewById(R.id.palette_edit_view).setOnClickListener(mOnPaletteClick);
        // Shows the restored or default colour on the palette button.
        v.findViewById(R.id.palette_edit_view).setBackgroundDrawable(new ColorDrawable(mCurrentSelectedColor));
        v.findViewById(R.id.undo_edit_view).setOnClickListener(mOnUndoClick);
        v.findViewById(R.id.redo_edit_view).setOnClickListener(mOnRedoClick);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Sauvegarde les tracés actuels afin de les restituer lors de la création de la view.
        mStrokes = mEditView.getStrokes();
        mEditView = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Flurry : compte le nombre d'accès à l'éditeur.
        FlurryAgent.logEvent(getString(R.string.flurry_editor));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Sécurité contre une sauvegarde lorsque la view n'est plus accessible.
        if (mEditView != null) {
            mEditMode = mEditView.getEditMode();
            mStrokes = mEditView.getStrokes();
        }

        // Ajout des données à sauvegarder.
        outState.putSerializable(STROKE_INSTANCE_NAME, mStrokes);
        // The mode is stored as an ordinal, so reordering EditView.EditMode changes what a saved
        // state restores to.
        outState.putInt(EDIT_MODE_INSTANCE_NAME, mEditMode.ordinal());
        outState.putInt(DRAW_COLOR_INSTANCE_NAME, mCurrentSelectedColor);
        outState.putInt(STROKE_SIZE_INSTANCE_NAME, mStrokeSize);
        outState.putInt(TEXT_SIZE_INSTANCE_NAME, mTextSize);

        // Suppression de la sauvegarde des tracés.
        mStrokes = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Ajout du menu.
        inflater.inflate(R.menu.edit, menu);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cache la barre de recherche.
        Utils.hideSearch(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onHome();
        } else if (itemId == R.id.menu_save) {
            save();
            Toast.makeText(getActivity(), R.string.saved, Toast.LENGTH_SHORT).show();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Appelé lorsqu'un utilisateur click sur le bouton de retour en arrière
     */
    public boolean onBackPressed() {
        onExit();
        return true;
    }

    /**
     * Appelé lors du click sur le bouton en home du menu.
     */
    private void onHome() {
        onExit();
    }

    /**
     * Appelé lorsqu'un utilisateur clique sur le bouton de color picker de l'écran
     * d'édition.
     */
    private void onPickColor() {
        Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
        // Passes the current colour so the picker opens on it.
        intent.putExtra("org.openintents.extra.COLOR", mEditView.getCurrentColor());
        startActivityForResult(intent, COLOR_PICKER_REQUEST_CODE);
    }

    /**
     * Appelé lorsqu'un ColorPicker ouvert retourne la couleur choisie.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == COLOR_PICKER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Falls back to black when the picker returns no color.
                int color = data.getIntExtra("org.openintents.extra.COLOR", Color.BLACK);
                mEditView.setCurrentColor(color);
                mCurrentSelectedColor = color;
                // The palette button background always shows the current drawing colour.
                getView().findViewById(R.id.palette_edit_view).setBackgroundDrawable(new ColorDrawable(color));
            }
        }
    }

    private void onExit() {
        // Asks before leaving only when there are unsaved changes. The neutral button has no
        // listener and the dialog is cancelable, so both just close the dialog and stay in the
        // editor.
        if (mEditView.hasModifications()) {

            // Ouverture d'une alertDialog demandant à l'utilisateur s'il veut sauvegarder les
            // modifications ou non.
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.edit_exit_title);
            builder.setMessage(R.string.edit_exit_message);
            builder.setPositiveButton(R.string.edit_exit_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // click sur yes.
                    exitAndSave();
                }
            });
            builder.setNegativeButton(R.string.edit_exit_not_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // click sur no.
                    exitAndDontSave();
                }
            });
            builder.setNeutralButton(R.string.edit_no_exit, null);
            builder.setCancelable(true);
            builder.create().show();
        } else {
            exitAndDontSave();
        }
    }

    /**
     * save() returns the writing thread. The AsyncTask joins it off the UI thread while the
     * progress dialog is shown, and only then leaves the editor. An interrupted join still leads
     * to the exit.
     */
    private synchronized void exitAndSave() {
        final Thread saveThread = save();
        final ProgressDialog progressDialog =
                ProgressDialog.show(getActivity(), "", getResources().getString(R.string.saving));
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    saveThread.join();
                } catch (InterruptedException e) {
                    // Do nothing
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Leaves the editor after the save has finished, then closes the progress dialog.
                exitAndDontSave();
                progressDialog.dismiss();
            }
        }.execute();
    }

    private void exitAndDontSave() {
        // On a handset the editor sits on the back stack of the same activity; otherwise it has
        // its own activity, which is finished.
        if (getResources().getBoolean(R.bool.is_handset)) {
            getFragmentManager().popBackStack();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Clearing the modification bit makes hasModifications() false, so a later exit does not ask
     * again. The menu save does not wait for the returned thread, so its toast appears while the
     * writing may still be running.
     */
    private Thread save() {
        EditView.EditedImage editImage = mEditView.getEditedImage();
        Thread saveThread = mModelData.addEditedImage(editImage);
        mEditView.cleanModificationsBit();
        return saveThread;
    }

    /**
     * Structure de donnée contenant la liste de tool pouvant être sélectionnées dans la barre
     * de tracée.
     */
    private BaseAdapter mToolAdapter = new BaseAdapter() {
        /**
         * Nombre de tools.
         */
        public int getCount() {
            // Must equal the number of cases in getItemId; a larger count would show positions
            // that fall through to the default id.
            return 7;
        }

        /**
         * Inflate if needed, init and return the tool view.
         * @param position Position de la tool à afficher.
         * @param convertView View à modifier ou à null.
         * @param parent parent de la view en cas d'inflation.
         * @return Tool view.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
            // Inflate
            {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.edit_spinner_item, parent, false);
            }
            // Icon
            ImageView iv = (ImageView) convertView.findViewById(R.id.image);
            // Nom de la tool
            TextView tv = (TextView) convertView.findViewById(R.id.text);

            // Id de la tool.
            int itemId = (int) getItemId(position);
            if (itemId == R.id.pencil) {
                iv.setImageResource(R.drawable.pencil);
                tv.setText(R.string.tool_pencil);
            } else if (itemId == R.id.eraser) {
                iv.setImageResource(R.drawable.eraser);
                tv.setText(R.string.tool_eraser);
            } else if (itemId == R.id.square) {
                iv.setImageResource(R.drawable.square);
                tv.setText(R.string.tool_square);
            } else if (itemId == R.id.circle) {
                iv.setImageResource(R.drawable.circle);
                tv.setText(R.string.tool_circle);
            } else if (itemId == R.id.arrow) {
                iv.setImageResource(R.drawable.arrow);
                tv.setText(R.string.tool_arrow);
            } else if (itemId == R.id.text) {
                iv.setImageResource(R.drawable.edit_text);
                tv.setText(R.string.tool_text);
            } else if (itemId == R.id.move) {
                iv.setImageResource(R.drawable.pan);
                tv.setText(R.string.tool_move);
            }
            return convertView;
        }

        /**
         * ID de la tool à la position i.
         * @param i Position de l'élement dans le tableau.
         * @return ID de la tool.
         */
        public long getItemId(int i) {
            long itemId;
            switch (i) {
                case 0:
                    itemId = R.id.pencil;
                    break;
                case 1:
                    itemId = R.id.eraser;
                    break;
                case 2:
                    itemId = R.id.square;
                    break;
                case 3:
                    itemId = R.id.circle;
                    break;
                case 4:
                    itemId = R.id.arrow;
                    break;
                case 5:
                    itemId = R.id.text;
                    break;
                case 6:
                    itemId = R.id.move;
                    break;
                default:
                    // Out-of-range positions return the position itself, which matches no tool id,
                    // so getView leaves the item's icon and text unset.
                    itemId = i;
                    break;
            }
            return itemId;
        }

        /**
         * @return null.
         */
        public Object getItem(int i) {
            // Nothing reads the items; the tools are told apart by getItemId only.
            return null;
        }
    };

    /**
     * Listener appelée à la sélection d'une tool dans le tableau de tracée.
     */
    private AdapterView.OnItemSelectedListener mToolSelectedListener = new AdapterView.OnItemSelectedListener() {
        /**
         * @param i Position du item sélectionné.
         * @param id ID de la tool sélectionnée.
         */
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int i, long id) {
            // Récupère la spinner des tailles de tracés.
            Spinner strokeSizeSpinner = (Spinner) getView().findViewById(R.id.stroke_size_spinner);
            // Par défaut, garde la taille actuellement sélectionnée.
            int newSize = (int) strokeSizeSpinner.getSelectedItemId();

            // Initialise le mode spécifié en fonction de la tool.
            if (id == R.id.pencil) {
                // Every drawing tool except text uses the shared stroke size.
                mEditMode = EditView.EditMode.PENCIL;
                newSize = mStrokeSize;
            } else if (id == R.id.eraser) {
                mEditMode = EditView.EditMode.ERASER;
                newSize = mStrokeSize;
            } else if (id == R.id.move) {
                mEditMode = EditView.EditMode.MOVE;
                newSize = mStrokeSize;
            } else if (id == R.id.square) {
                mEditMode = EditView.EditMode.SQUARE;
                newSize = mStrokeSize;
            } else if (id == R.id.circle) {
                mEditMode = EditView.EditMode.CIRCLE;
                newSize = mStrokeSize;
            } else if (id == R.id.arrow) {
                mEditMode = EditView.EditMode.ARROW;
                newSize = mStrokeSize;
            } else if (id == R.id.text) {
                mEditMode = EditView.EditMode.TEXT;
                newSize = mTextSize;
            }

            // The mode must be set before the size spinner changes below, because the size
            // listener decides from the current mode whether the chosen size goes to mTextSize or
            // mStrokeSize.
            mEditView.setEditMode(mEditMode);

            // Modifie la taille du pinceau selon la tool sélectionnée.
            for (int j = 0; j < mStrokeSizeAdapter.getCount(); ++j) {
                // Matches by item id, which is the size value itself, not by position; for example
                // a text size of 15 selects position 2. A size missing from the list leaves the
                // spinner where it was. Changing the selection fires the size listener, which
                // applies the size to the view and stores it back.
                if (strokeSizeSpinner.getItemIdAtPosition(j) == newSize) {
                    strokeSizeSpinner.setSelection(j);
                    break;
                }
            }
        }

        /**
         * Ne fait rien
         * @param parent La vue de la gestion de la sélèction non appelé.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Structure de donnée contenant la liste de taille de pinceau pour la sélection d'une taille pour
     * le pinceau.
     */
    private BaseAdapter mStrokeSizeAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // Must equal the number of sizes in getItem, since getItemId unboxes its result.
            return 8;
        }

        @Override
        public long getItemId(int i) {
            // The id is the stroke size, for example position 3 gives 25. A position of 8 or more
            // unboxes null and throws.
            return (Integer) getItem(i);
        }

        @Override
        public Object getItem(int i) {
            Integer size;
            switch (i) {
                case 0:
                    size = 5;
                    break;
                case 1:
                    size = 10;
                    break;
                case 2:
                    size = 15;
                    break;
                case 3:
                    size = 25;
                    break;
                case 4:
                    size = 35;
                    break;
                case 5:
                    size = 50;
                    break;
                case 6:
                    size = 75;
                    break;
                case 7:
                    size = 100;
                    break;
                default:
                    size = null;
                    break;
            }
            return size;
        }

        /**
         * Taille du pinceau.
         *
         * @param i          Position du element à la position i.
         * @return View contenant la taille du pinceau et l'icon à afficher dans la liste.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The icon is the same for every size, so it is set only when inflating. Recycled
            // views already carry it.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.edit_spinner_item, viewGroup, false);
                ImageView iv = (ImageView) view.findViewById(R.id.image);
                iv.setImageResource(R.drawable.stroke_size);
            }

            TextView tv = (TextView) view.findViewById(R.id.text);
            // The text is set on every call because a recycled view may show another size.
            tv.setText(getItem(i).toString());
            return view;
        }
    };

    /**
     * Listener appelé à la sélection d'une taille du pinceau.
     */
    private AdapterView.OnItemSelectedListener mStrokeSizeSelectedListener = new AdapterView.OnItemSelectedListener() {
        /**
         * @param id Taille du pinceau à sélectionner.
         */
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int i, long id) {
            // Applique la taille du pinceau à la view.
            mEditView.setStrokeSize(id);
            // Applique la taille du pinceau à la sauvegarde.
            if (mEditView.getEditMode() == EditView.EditMode.TEXT) {
                // Text and shapes share one size spinner, so each mode keeps its own remembered
                // size. Switching tools then restores the size last used for that kind of tool.
                mTextSize = (int) id;
            } else {
                mStrokeSize = (int) id;
            }
        }

        /**
         * NE fais rien
         *
         * @param parent La vue de la gestion de la sélèction non appelé.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private View.OnClickListener mOnPaletteClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onPickColor();
        }
    };

    private View.OnClickListener mOnUndoClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            mEditView.undo();
        }
    };

    private View.OnClickListener mOnRedoClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            mEditView.redo();
        }
    };
}
