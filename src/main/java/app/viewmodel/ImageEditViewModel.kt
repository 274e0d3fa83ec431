/*
 * Edit model for a single Image. bindEditAction takes the Image from repositoryLiveData through
 * observeForeverOnce, copies it into a builder and runs the caller's block on that builder. The
 * result is stored as a temporary value. createRepository merges the init values into the
 * arguments and builds an ImageDetailLiveData.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.utils.BundleUtils
import app.livedata.ImageDetailLiveData
import app.livedata.OoiEditLiveData
import app.extensions.observeForeverOnce

class ImageEditViewModel(application: Application) : EditOoiViewModel<Image, Image.Builder>(application) {

    override fun bindEditAction(block: (Image.Builder, Image) -> Unit) {
        repositoryLiveData.observeForeverOnce { ooi -> applyBlock(block, this, ooi) }
    }

    override fun createRepository(application: Application, ooiId: String?, args: Bundle?, init: Bundle?): OoiEditLiveData<Image> {
        // (Re-)add init arguments to arguments.
        val combinedArguments = if (args != null) Bundle(args) else Bundle()
        if (init != null) {
            // putAll overwrites keys already present in args, so init values win.
            combinedArguments.putAll(init)
        }

        // Missing args or a missing flag count as standalone, and then no Image is taken from the
        // arguments.
        val getGalleryMode = args == null || args.getBoolean("standalone_mode", true)

        // The non-null assertion on args holds, because the flag can only be false when args is
        // non-null.
        return ImageDetailLiveData(
            application, ooiId,
            if (getGalleryMode) null else BundleUtils.getImage(args!!, "image"),
            combinedArguments
        )
    }

    companion object {
        private fun applyBlock(block: (Image.Builder, Image) -> Unit, viewModel: ImageEditViewModel, ooi: Image?) {
            // A null Image leaves the repository value unchanged and the block is not run.
            if (ooi == null) {
                return
            }

            val builder = ooi.newBuilder()
            block(builder, ooi)

            viewModel.repositoryLiveData.setTemporaryValue(builder.build())
        }
    }

}
