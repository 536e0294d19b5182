/*
 * Renames a category on the server after the edit dialog is confirmed. A loading dialog is shown
 * while the request runs on the IO dispatcher. Back on the main thread, the code either stores the
 * new title and redraws one adapter row, or shows a toast. The position must still point at this
 * category's row, because only that row is refreshed.
 */
package app.coordi.task

import app.account.ui.CategoryEditDialog
import app.api.ApiClient
import app.api.AppUtils
import app.ui.loading.LoadingDialog
import app.model.Outfit
import com.fenlatra.spick.R
import com.fenlatra.spick.activity.CategoryEditActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CategoryNameCallback(
    private val editor: CategoryEditActivity, // 클릭 이벤트 처리기
    private val category: Outfit, // 기존 카테고리 정보
    private val position: Int // 리스트어뎁터의 포지션
) : CategoryEditDialog.Listener { // 이름 변경 콜백

    override fun onConfirm(text: String) {
        LoadingDialog.instance.show(editor) // 로딩창 시작
        // The coroutine runs on Main so that closing the loader and touching the model and adapter
        // happen on the UI thread. Only the request itself moves to IO.
        CoroutineScope(Dispatchers.Main).launch {
            val json = withContext(Dispatchers.IO) {
                // 카테고리 이름 변경
                ApiClient.instance.postAuthorized(
                    "https://api.closet.example/v1/closet/category-update",
                    mapOf(
                        "id" to category.outfitId,
                        "name" to text
                    ))
            }
            // The loader is dismissed before branching, so it closes on success, on a server error
            // and on network failure alike.
            LoadingDialog.instance.dismiss() // 로딩창 종료
            if (json != null) {
                if (json.getBoolean("result")) {
                    //이름 변경 성공
                    category.title = text
                    editor.adapter.notifyItemChanged(position)
                } else {
                    //이름 변경 실패(메세지 표시)
                    val errorCode = json.getInt("error_code")
                    try {
                        // The message is found by resource name: error_code 7 looks up the string
                        // named error_code_7. Any exception thrown here is caught and only
                        // printed.
                        AppUtils.showToast(editor, editor.resources.getIdentifier("error_code_" + errorCode, "string", editor.packageName))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                // A null response is treated as a network failure.
                AppUtils.showToast(editor, R.string.try_again) //네트워크 오류
            }
        }
    }
}
