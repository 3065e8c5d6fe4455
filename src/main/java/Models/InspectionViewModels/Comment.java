package Models.InspectionViewModels;

/**
 * A preset comment button of CommentsModal: a TextViewHolder with the comment-button colours.
 */
public class Comment extends TextViewHolder {
}
