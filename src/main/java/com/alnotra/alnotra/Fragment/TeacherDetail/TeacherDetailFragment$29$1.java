package com.alnotra.alnotra.Fragment.TeacherDetail;

import android.os.Bundle;

import com.alnotra.alnotra.DataManager.UserDataManager;
import com.alnotra.alnotra.Dialog.CommonSuccessDialogFragment;
import com.alnotra.alnotra.Model.Favorites.FavoritesList;
import com.alnotra.alnotra.Network.NetworkHelper;
import com.alnotra.alnotra.R;

import org.json.JSONObject;

class TeacherDetailFragment$29$1 implements NetworkHelper.NetworkCallback {
    final TeacherDetailFragment$29 this$0;

    TeacherDetailFragment$29$1(TeacherDetailFragment$29 outer) {
        this.this$0 = outer;
    }

    /**
     * Failures are ignored: no dialog is shown and the liked teacher is not removed.
     */
    public void error(String errorCodeStr, String errorMessageStr) {
    }

    public void finish(JSONObject resultObject) {
        CommonSuccessDialogFragment dialogFragment = new CommonSuccessDialogFragment();
        Bundle bundle = new Bundle();
        // The teacher id leaves UserDataManager's liked teachers only after the request succeeds.
        UserDataManager.getInstance().removeLikeTeacher(this.this$0.this$0.mTeacher.getId());
        // The title names the last entry of the favorites lists. An empty list makes get(size - 1)
        // throw IndexOutOfBoundsException.
        bundle.putString("success_dialog_title", this.this$0.this$0.getString(R.string.favorite_menu_added_to_list, new Object[]{((FavoritesList) TeacherDetailFragment.getFavoritesLists(this.this$0.this$0).get(TeacherDetailFragment.getFavoritesLists(this.this$0.this$0).size() - 1)).getListName()}));
        dialogFragment.setArguments(bundle);
        dialogFragment.show(this.this$0.this$0.getFragmentManager(), "commonSuccessDialog");
    }
}
