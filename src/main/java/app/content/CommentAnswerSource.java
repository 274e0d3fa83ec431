/*
 * Lists the answers to one comment as paged content. Each load fetches the comment by commentId
 * asynchronously and collects its answer ids up to the limit. It then loads those ids as detailed
 * objects or snippets into a pager, stores the comment in the pager's context data and passes the
 * pager to the listener.
 */
package app.content;

import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;

import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.api.sync.Repository;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.paging.Pager;
import com.zendelix.sdk.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A loader for response/answer comments
 */
public class CommentAnswerSource extends OoiDataSource {

  public final String commentId;

  public CommentAnswerSource(String commentId) {
    this.commentId = commentId;
  }

  @Override
  public IntentFilter[] getBroadcastFilters() {
    // Only comment updates and deletes are reported, each filter built with "*" in place of a
    // single id.
    return new IntentFilter[]{
      Repository.Broadcast.createUpdateIntentFilterFor(Repository.Type.COMMENTS, "*"),
      Repository.Broadcast.createDeleteIntentFilterFor(Repository.Type.COMMENTS, "*")
    };
  }

  @Override
  public DataSourceType getType() {
    return DataSourceType.COMMENT_ANSWERS;
  }

  @Override
  public void loadOoiPage(OAX oax, int pageSize, int limit, CachingOptions cachingOptions, ResultListener<Pager<OoiDetailed>> listener) {
    // In the callee, limit and pageSize swap places relative to this method's parameters; both are
    // ints, so a swap would go unnoticed by the compiler.
    oax.contents().loadComment(this.commentId, cachingOptions)
      .async(comment -> loadAnswerOoiPage(oax, limit, cachingOptions, pageSize, listener, comment));
  }

  @Override
  public void loadOoiSnippetPage(OAX oax, int pageSize, int limit, CachingOptions cachingOptions, ResultListener<Pager<OoiSnippet>> listener) {
    oax.contents().loadComment(this.commentId, cachingOptions)
      .async(comment -> loadAnswerOoiSnippetPage(oax, limit, cachingOptions, pageSize, listener, comment));
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeString(commentId);
  }

  public final void loadAnswerOoiPage(OAX oax, int limit, CachingOptions cachingOptions, int pageSize, final ResultListener listener, Comment comment) {
    final Pager<OoiDetailed> pager = oax.contents()
      .loadOois(getAnswerIds(comment, limit), cachingOptions)
      .pager(pageSize);
    // The "ooi_id" entry holds the Comment object itself, not an id.
    pager.getContextData().put("ooi_id", comment);
    listener.onResult(pager);
  }

  public final void loadAnswerOoiSnippetPage(OAX oax, int limit, CachingOptions cachingOptions, int pageSize, final ResultListener listener, Comment comment) {
    final Pager<OoiSnippet> pager = oax.contents()
      .loadOoiSnippets(getAnswerIds(comment, limit), cachingOptions)
      .pager(pageSize);
    pager.getContextData().put("ooi_id", comment);
    listener.onResult(pager);
  }

  /**
   * Answer ids come back in the order the comment lists them. A null comment gives an empty list
   * and -1 keeps all ids. A limit of 2 on 4 answers keeps the first two, as a subList view.
   */
  public final List<String> getAnswerIds(final Comment comment, int limit) {
    final List<String> ids;

    if (comment != null) {
      ids = CollectionUtils.asIdList(comment.getAnswers());
    } else {
      ids = new ArrayList<>();
    }

    return limit == -1 ? ids : ids.subList(0, Math.min(limit, ids.size()));
  }

  public static final Parcelable.Creator<CommentAnswerSource> CREATOR = new Parcelable.Creator<CommentAnswerSource>() {
    @Override
    public CommentAnswerSource createFromParcel(Parcel in) {
      // Drops one leading int. The constructor then reads the superclass fields and commentId in
      // the order writeToParcel writes them.
      in.readInt();
      return new CommentAnswerSource(in);
    }

    @Override
    public CommentAnswerSource[] newArray(int size) {
      return new CommentAnswerSource[size];
    }
  };

  public CommentAnswerSource(Parcel in) {
    super(in);
    this.commentId = in.readString();
  }
}
