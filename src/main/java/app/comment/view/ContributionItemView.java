/*
 * Builds and binds one contribution entry on a detail screen. Construction inflates the shared
 * layout, looks up the common views and, for a COMMENT or TASK type, inflates a type-specific
 * content area driven by a DetailedContentHolder. bind fills the author line, status or profile
 * image, source, creation time, and the edit and answer buttons. It then passes the item to the
 * content holder, inflating the holder first if the type was unknown at construction. Every click
 * handler here and in the holder forwards to one of the listener fields set by callers, and a null
 * listener makes the tap do nothing. getSharedElements merges the holder's images with the author
 * image for shared-element transitions.
 */
package app.comment.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;

import app.extensions.OoiUtilsKt;
import app.quadelia.BindableViewHolder;
import app.snippet.TextViewHelper;

import com.bumptech.glide.Priority;
import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.ooi.Author;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.Permission;
import com.zendelix.sdk.objects.ooi.Source;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.Task;

import de.alpstein.alpregio.HistorischesWeserbergland.R;

import formatting.DateFormatter;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import formatting.TextFormatter;

import comments.SharedElementTransitions;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates all non-ooi-specific UI elements for the contribution list item on the detail screen.
 */
public class ContributionItemView extends ConstraintLayout implements
        BindableViewHolder, SharedElementTransitions.SharedElementProvider {

    /**
     * Receives the author tapped on the name or profile image here, or reported by the content
     * holder.
     */
    public interface AuthorClickListener {
        void onAuthorClick(@NonNull Author author);
    }

    /**
     * Receives the position of the tapped image in the item's image list; the holder only reports
     * 0, 1 or 2.
     */
    public interface ImageClickListener {
        void onImageClick(int index);
    }

    // implementation
    @Nullable
    public View.OnClickListener editListener;
    @Nullable
    public AuthorClickListener authorListener;
    @Nullable
    public ImageClickListener imageListener;
    @Nullable
    public View.OnClickListener answerListener;
    @Nullable
    public View.OnClickListener showAnswersListener;
    /**
     * Assigned in initViews before any bind can run; bind uses it to format the creation time.
     */
    @Nullable
    public DateFormatter dateFormatter;

    /**
     * Read during bind, so it must be set before binding to take effect. Only COMMENT items show
     * the answer button, and only while this is true.
     */
    public boolean canAnswer;
    /**
     * When true, bind prefixes the author line with the item id and author id, for example
     * "[42,no_author_id] " when the author has no id.
     */
    public boolean debugShowIds;

    public ImageView authorImage;
    public ImageView sourceImage;
    public ImageView authorProIcon;
    public TextView authorName;
    public TextView sourceText;
    public TextView createdAtView;
    public TextView createdByText;
    public Button editButton;
    public Button answerButton;

    /**
     * Stays null until inflateContent handles a COMMENT or TASK type; while it is null, bind skips
     * the type-specific content.
     */
    @Nullable
    public DetailedContentHolder contentHolder;

    /**
     * A null type defers inflating the content area to the first bind, which uses the bound item's
     * type.
     */
    public ContributionItemView(@NonNull final Context context, @Nullable OoiType ooiType) {
        super(context);
        initViews(context, ooiType);
    }

    /**
     * The holder's images come first and the author image last. The author image is added with
     * whatever transition name it has; bind sets that name only for items that are not tasks.
     */
    @Override
    public List<Pair<View, String>> getSharedElements(Object... args) {
        List<Pair<View, String>> viewTransitionPairs = new ArrayList<>();
        if (contentHolder != null) {
            viewTransitionPairs.addAll(contentHolder.getSharedElements(args));
        }

        if (authorImage != null) {
            viewTransitionPairs.add(new Pair<>(authorImage, ViewCompat.getTransitionName(authorImage)));
        }
        return viewTransitionPairs;
    }

    /**
     * Only COMMENT and TASK get a content area. bind calls this only while the holder is still
     * null, so the content is not inflated twice.
     */
    public final void inflateContent(@NonNull final Context context, @Nullable OoiType ooiType) {
        if (ooiType == null) {
            return;
        }

        // Each holder looks up its views inside this group, so its layout has to be inflated here
        // before the holder is constructed.
        final ViewGroup contentLayout = findViewById(R.id.content);
        // Inflate all views specific to an ooi type
        switch (ooiType) {
            case COMMENT:
                View.inflate(context, R.layout.list_item_comment_content_comment, contentLayout);
                contentHolder = new CommentContentHolder(contentLayout);
                break;
            case TASK:
                View.inflate(context, R.layout.list_item_comment_content_task, contentLayout);
                contentHolder = new TaskContentHolder(contentLayout);
                break;
            default:
                // other types have no specific content
                break;
        }
    }

    /**
     * The shared layout is inflated into this view itself. The view fills the parent's width and
     * wraps its content's height.
     */
    public final void initViews(@NonNull final Context context, @Nullable OoiType ooiType) {
        View.inflate(context, R.layout.list_item_comment, this);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        authorImage = findViewById(R.id.image_author);
        // Resolves the theme's selectable background to a resource id and sets it as the author
        // image's foreground, so taps on the image show touch feedback.
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        authorImage.setForeground(ContextCompat.getDrawable(context, outValue.resourceId));

        authorName = findViewById(R.id.text_author);
        authorProIcon = findViewById(R.id.image_author_pro_icon);
        sourceImage = findViewById(R.id.image_source);
        sourceText = findViewById(R.id.text_source);
        createdAtView = findViewById(R.id.text_created_at);
        createdByText = findViewById(R.id.text_task_created_by);

        editButton = findViewById(R.id.button_edit);
        answerButton = findViewById(R.id.button_answer);

        // Created once from the context and then reused by every bind.
        dateFormatter = TextFormatter.from(context).getDateFormatter();
        inflateContent(context, ooiType);
    }

    /**
     * The view argument is unused. The author comes from the lambda built in bind, so the listener
     * gets the author of the item bound when that lambda was set.
     */
    public final void onAuthorClick(Author author, View ignore) {
        if (authorListener != null) {
            authorListener.onAuthorClick(author);
        }
    }

    /**
     * Behaves the same as onAuthorClick but is wired to the profile image rather than the name.
     */
    public final void onProfileImageClick(Author author, View ignore) {
        if (authorListener != null) {
            authorListener.onAuthorClick(author);
        }
    }

    public final void onEditClick(View view) {
        if (editListener != null) {
            editListener.onClick(view);
        }
    }

    @Override
    public void bind(@NonNull final OAX oa,
                     @NonNull final GlideRequests glideRequests,
                     @NonNull final TextFormatter textFormatter,
                     @NonNull final OoiDetailed item) {
        // A comment carrying the QUESTION label is treated as a question. That switches the author
        // line to the question wording and the answer button to answer texts.
        final boolean isQuestion = item.getType() == OoiType.COMMENT &&
                ((Comment) item).hasLabel(Label.QUESTION);

        Meta meta = item.getMeta();
        // Cleared first so a reused view keeps no handler from an earlier item. Only a non-task
        // item whose author has an id gets a new one further down.
        authorImage.setOnClickListener(null);
        if (meta != null) {
            Author author = meta.getAuthor();
            // An author without a name goes to the unknown-author branch even if it has an id.
            if (author != null && author.getName() != null) {
                authorProIcon.setVisibility(author.hasLabel(Label.PRO) ? View.VISIBLE : View.GONE);

                if (isQuestion) {
                    // For questions the name is wrapped in the contribution_questionOf string
                    // rather than shown bare.
                    authorName.setText(TextFormatter.fromString(getContext(),
                            R.string.contribution_questionOf).withName(author.getName()).format());
                } else {
                    authorName.setText(author.getName());
                }

                if (author.getId() != null) {
                    authorProIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.customer_colors__link));
                    if (isQuestion) {
                        // The name is taken to end the formatted text, so the coloured span covers
                        // its last name-length characters. For example, a 20-character text with
                        // an 8-character name colours positions 12 to 20.
                        final int start = authorName.getText().length() - author.getName().length();
                        final int end = authorName.getText().length();
                        // SPANNABLE keeps the colour span on the text; plain questions and plain
                        // names instead get a whole-view text colour.
                        authorName.setText(TextViewHelper.applyForegroundColor(authorName.getText(), start, end,
                                ContextCompat.getColor(oa.getContext(), R.color.customer_colors__link)),
                                TextView.BufferType.SPANNABLE);
                    } else {
                        authorName.setTextColor(ContextCompat.getColor(oa.getContext(), R.color.customer_colors__link));
                    }
                    // Only authors with an id are clickable, and the link colour on the name and
                    // the pro icon marks them.
                    authorName.setOnClickListener(v -> onAuthorClick(author, v));
                } else {
                    // Resets the colour, click handler and icon filter, because this view may have
                    // shown a clickable author before.
                    authorName.setTextColor(ContextCompat.getColor(oa.getContext(), R.color.oa_black));
                    authorName.setOnClickListener(null);
                    authorProIcon.setColorFilter(null);
                }
            } else {
                authorName.setText(R.string.authorUnknown);
                authorName.setTextColor(ContextCompat.getColor(oa.getContext(), R.color.oa_black));
                authorName.setOnClickListener(null);
                authorProIcon.setVisibility(GONE);
            }

            // Runs after the name is set and rebuilds the text as a plain String, so a colour span
            // from the question branch does not survive in debug mode.
            if (debugShowIds) {
                StringBuilder debug = new StringBuilder();
                debug.append("[")
                        .append(item.getId())
                        .append(",")
                        .append(author != null && author.getId() != null ? author.getId() : "no_author_id")
                        .append("] ");

                authorName.setText(debug.append(authorName.getText()).toString());
            }

            // Tasks show a status circle in place of the author photo: red while open, green
            // otherwise. For inspections the circle is INVISIBLE, which keeps its space in the
            // layout.
            if (item.getType() == OoiType.TASK) {
                TaskSnippet task = (Task) item;
                createdByText.setVisibility(VISIBLE);

                if (OoiUtilsKt.isInspection(task)) {
                    authorImage.setVisibility(INVISIBLE);

                    // This string is set only in the inspection branch.
                    createdByText.setText(R.string.inspection_created_by);
                } else {
                    authorImage.setVisibility(VISIBLE);
                }

                // shrink the image to a small status circle
                authorImage.setScaleX(0.54f);
                // Shrinks the image to 0.54 of its size on both axes. The non-task branch restores
                // 1.0 because the view may be reused for another type.
                authorImage.setScaleY(0.54f);

                int imageDrawable = task.isOpen() ?
                        R.drawable.ic_circle_red :
                        R.drawable.ic_circle_green;
                authorImage.setImageDrawable(getContext().getDrawable(imageDrawable));
            } else {
                createdByText.setVisibility(GONE);
                authorImage.setVisibility(VISIBLE);

                // reset back to original image size
                authorImage.setScaleX(1.0f);
                authorImage.setScaleY(1.0f);

                // default image id set in case profile image id is null
                String profileImageId = author != null ? author.getProfileImageId() : null;
                // The transition name is set before loading so getSharedElements can report the
                // image. "user_default" stands in when the author has no profile image id.
                ViewCompat.setTransitionName(authorImage, SharedElementTransitions.createTransitionName(item.getId(), profileImageId != null ? profileImageId : "user_default"));
                // Low priority, and the default profile drawable serves both as placeholder and on
                // error; the loaded image is cropped to a circle.
                glideRequests
                        .load(OAImage.builder(profileImageId).smallSquare().build())
                        .priority(Priority.LOW)
                        .placeholder(R.drawable.user_profile_image_default)
                        .error(R.drawable.user_profile_image_default)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .circleCrop()
                        .into(authorImage);

                // The image only gets a click handler when the author has an id; otherwise the
                // handler stays cleared from the top of bind.
                if (author != null && author.getId() != null) {
                    authorImage.setOnClickListener(v -> onProfileImageClick(author, v));
                }
            }


            // A source shows its name and, when present, its favicon. Without a favicon only the
            // icon is removed with GONE.
            Source source = meta.getSource();
            if (source != null) {
                sourceText.setVisibility(View.VISIBLE);
                sourceText.setText(source.getName());

                // load the favicon into the icon if it is not null
                String faviconAssetId = source.getFavicon() != null ?
                        source.getFavicon() : null;
                if (faviconAssetId != null) {
                    sourceImage.setVisibility(VISIBLE);
                    glideRequests.load(OAImage.builder(faviconAssetId).build())
                            .priority(Priority.LOW)
                            .into(sourceImage);
                } else {
                    sourceImage.setVisibility(GONE);
                }
            } else {
                // INVISIBLE rather than GONE keeps the space of the source views in the layout.
                sourceText.setVisibility(View.INVISIBLE);
                sourceImage.setVisibility(View.INVISIBLE);
            }

            // The creation time needs both a timestamp object and a createdAt value. Otherwise the
            // view is hidden but keeps its space.
            if (meta.getTimestamp() != null && meta.getTimestamp().getCreatedAt() != null) {
                createdAtView.setVisibility(View.VISIBLE);
                createdAtView.setText(dateFormatter.from(meta.getTimestamp().getCreatedAt())
                        .format(131093));
            } else {
                createdAtView.setVisibility(View.INVISIBLE);
            }
        } else {
            // Without meta, the author, source and date views are put back to their unknown or
            // hidden state. The task and status-image handling above is skipped.
            authorName.setText(R.string.authorUnknown);
            authorImage.setImageResource(R.drawable.user_profile_image_default);
            authorProIcon.setVisibility(GONE);
            authorName.setTextColor(ContextCompat.getColor(oa.getContext(), R.color.oa_black));
            authorName.setOnClickListener(null);

            // reset
            sourceText.setVisibility(View.INVISIBLE);
            sourceImage.setVisibility(View.INVISIBLE);
            createdAtView.setVisibility(View.INVISIBLE);
        }

        // Editing is offered for the user's own content. It is also offered when the dms__enabled
        // resource is true and the item's meta lists the UPDATE permission.
        boolean allowEdit = RepositoryManager.instance(getContext()).utils().isOwnedContent(item) ||
                (getContext().getResources().getBoolean(R.bool.dms__enabled) &&
                        item.getMeta() != null && item.getMeta().getPermissions().contains(Permission.UPDATE));
        if (allowEdit) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(this::onEditClick);
        } else {
            // The click handler is left in place, but a GONE button cannot be tapped.
            editButton.setVisibility(View.GONE);
        }

        // Any other type, or canAnswer being false, hides the answer button.
        if (canAnswer && item.getType() == OoiType.COMMENT) {
            Comment comment = (Comment) item;
            answerButton.setVisibility(View.VISIBLE);

            // With no answers the button invites a first answer or comment. Otherwise it shows a
            // plural count, for example 3 answers, and a tap opens the existing answers instead.
            if (comment.getAnswers().isEmpty()) {
                answerButton.setText(isQuestion ? R.string.answerOn : R.string.commentOn);
                answerButton.setOnClickListener(this::onAnswerClick);
            } else {
                answerButton.setText(TextFormatter.fromPlural(getContext(), isQuestion ?
                        R.plurals.answer_quantity : R.plurals.comment_quantity,
                        comment.getAnswers().size()).format());
                answerButton.setOnClickListener(this::onShowAnswersClick);
            }
        } else {
            answerButton.setVisibility(View.GONE);
        }

        // For types other than COMMENT and TASK the holder stays null, so this call repeats on
        // each bind and inflates nothing.
        if (contentHolder == null) {
            // the content is not inflated yet if the type was unknown at construction
            inflateContent(getContext(), item.getType());
        }
        // The holder is bound first, then its listeners are pointed at this view's forwarding
        // methods on every bind.
        if (contentHolder != null) {
            contentHolder.bind(oa, glideRequests, textFormatter, item);
            contentHolder.setImageClickListener(this::onImageClick);
            contentHolder.setAuthorClickListener(this::onAuthorSelected);
        }
    }

    /**
     * Used by the answer button while the comment has no answers yet.
     */
    public final void onAnswerClick(View view) {
        if (answerListener != null) {
            answerListener.onClick(view);
        }
    }

    /**
     * Used by the answer button once the comment has at least one answer.
     */
    public final void onShowAnswersClick(View view) {
        if (showAnswersListener != null) {
            showAnswersListener.onClick(view);
        }
    }

    /**
     * Receives the index from the content holder and passes it on unchanged.
     */
    public final void onImageClick(int index) {
        if (imageListener != null) {
            imageListener.onImageClick(index);
        }
    }

    /**
     * Receives authors reported by the content holder and sends them to the same listener as taps
     * on the name and image.
     */
    public final void onAuthorSelected(Author author) {
        if (authorListener != null) {
            authorListener.onAuthorClick(author);
        }
    }

    public void setCanAnswer(boolean canAnswer) {
        // Read only by bind, so a change shows up on the next bind.
        this.canAnswer = canAnswer;
    }

    public void setDebugShowIds(boolean debugShowIds) {
        // Read only by bind, so a change shows up on the next bind.
        this.debugShowIds = debugShowIds;
    }

    public void setOnAnswerClickListener(@Nullable View.OnClickListener answerListener) {
        // Replaces any earlier listener; passing null turns answer taps into no-ops.
        this.answerListener = answerListener;
    }

    public void setOnAuthorClickListener(AuthorClickListener listener) {
        // Shared by taps on the name and the profile image, and by authors forwarded from the
        // content holder.
        this.authorListener = listener;
    }

    public void setOnEditClickListener(@Nullable View.OnClickListener editListener) {
        // Checked on each tap, so it can be swapped after bind.
        this.editListener = editListener;
    }

    public void setOnImageClickListener(@Nullable ImageClickListener imageListener) {
        // Receives indices forwarded from the content holder's image taps.
        this.imageListener = imageListener;
    }

    public void setOnShowAnswersClickListener(@Nullable View.OnClickListener showAnswersListener) {
        // Checked on each tap of the answer button once answers exist.
        this.showAnswersListener = showAnswersListener;
    }
}
