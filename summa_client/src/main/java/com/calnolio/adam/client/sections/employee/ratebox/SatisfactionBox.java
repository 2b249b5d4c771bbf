/*
 * Shows five clickable stars with an explanation component beside them, and below them a comment
 * editor that is visible only while the stored rating is above zero. Star clicks and valid editor
 * changes write into the current SatisfactionRatingContainer and set propHasChanged on the section
 * model. The container may be null or be replaced through updateContainer, which repaints the
 * stars and reloads the comment. activate binds the comment source and the explanations to the
 * section model, and deactivate unbinds them, so the two calls come in pairs. Editing is blocked
 * from phase TEAM_L on, or while the phase state is FINISHED.
 */
package com.calnolio.adam.client.sections.employee.ratebox;

import com.calnolio.adam.client.sections.employee.EmployeeFormDPSection;
import com.calnolio.adam.client.sections.employee.panels.ExplanationsComponent;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.adam.shared.employee.SatisfactionFactor;
import com.calnolio.adam.shared.employee.SatisfactionRatingContainer;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FirstLineSize;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.IndividualFirstLineOwner;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.DefaultSarahMediaDocumentSource;

import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.Nullable;

/**
 * Simple box that displays 1 to 5 stars with a description text, which the user can click to set a rating that is
 * saved to a {@link SatisfactionRatingContainer}.<br>
 * Only after a rating was set the user can write a comment to its satisfaction factor via an embedded
 * {@link com.calnolio.lisa.doc.editor.EditableHTMLEditor}.
 */
public class SatisfactionBox extends InnerFormPanel implements Usable, Usable.Callback {

    private final DPSectionModel sectionModel;
    private final ExplanationsComponent explanations;

    /**
     * Filled in the constructor in order, so index i holds the label for rating i + 1.
     */
    private final List<SatisfactionStarLabel> starLabels = new ArrayList<>(5);

    private final InnerFormPanel commentPanel = new InnerFormPanel();
    private final DefaultSarahMediaDocumentSource commentSource;
    private final EditableHTMLEditor commentEditor;

    /** Container of the current employee formular. Not final because it can be replaced via {@link #updateContainer}. */
    @Nullable
    private SatisfactionRatingContainer ratingContainer;
    /** specific usable flag set by this panel instance. */
    private boolean usable = false;

    public SatisfactionBox(
            UIContext context, DPSectionModel sectionModel, SatisfactionFactor factor,
            @Nullable SatisfactionRatingContainer ratingContainer
    ) {
        this.sectionModel = sectionModel;
        this.ratingContainer = ratingContainer;

        explanations = new ExplanationsComponent(context, factor.getDescription());

        // Overridden so that each valid edit also reaches the container. Without a container, the
        // text stays only in the editor source.
        commentSource = new DefaultSarahMediaDocumentSource() {
            @Override
            public void changedByEditor(MediaDocumentSource.EditorCallback editorCallback) {
                super.changedByEditor(editorCallback);
                if (SatisfactionBox.this.ratingContainer != null && editorCallback.isValid()) {
                    SatisfactionBox.this.ratingContainer.setMediaDocument(editorCallback.createMediaDocument(false));
                    // Marks the section as modified so that the edit is treated as unsaved.
                    SatisfactionBox.this.sectionModel.propHasChanged().set(true);
                }
            }
        };
        commentEditor = EditableHTMLEditor.createNonScrollable(context, commentSource, new DefaultSarahHTMLEditorConfig());
        commentEditor.setMinimumSize(EmployeeFormDPSection.EDITOR_MINIMUM_SIZE);

        // Creates ratings 1 to 5; the upper bound 6 is exclusive.
        for (int star = 1; star < 6; star++) {
            starLabels.add(new SatisfactionStarLabel(star));
        }
        // Runs before the layout is built so that the first icons already match the container's
        // rating.
        refreshStars();

        buildLayout();
    }

    public void activate() {
        if (ratingContainer != null) {
            // The comment is reloaded from the container on every activation. A stored rating of 0
            // keeps the comment panel hidden.
            commentSource.setMediaDocument(ratingContainer.getMediaDocument());
            commentPanel.setVisible(ratingContainer.getSatisfactionRating() > 0);
        }

        commentSource.activate(sectionModel);

        explanations.activate();
    }

    public void deactivate() {
        commentSource.deactivate(sectionModel);

        explanations.deactivate();
    }

    /**
     * Vetoes a suggested usable state with the same phase rule as isUsable. A suggestion of true
     * passes only while the phase is earlier than TEAM_L and the state is not FINISHED.
     */
    public boolean shouldSetUsable(Usable usableComponent, boolean suggested) {
        if (sectionModel != null) {
            Phase phase = (Phase) sectionModel.getValue("phase");
            PhaseState phaseState = (PhaseState) sectionModel.getValue("phaseState");
            return suggested && !phase.isEqualOrLater(Phase.TEAM_L) && phaseState != PhaseState.FINISHED;
        }

        return suggested;
    }

    /**
     * The editor receives the combined result of isUsable rather than the raw flag, so typing
     * follows the same phase rule as star clicks.
     */
    public void setUsable(boolean usable) {
        this.usable = usable;
        this.commentEditor.setUsable(isUsable());
    }

    /**
     * Example: with usable true, a phase of TEAM_L or later returns false, and so does a FINISHED
     * phase state in any phase.
     */
    public boolean isUsable() {
        if (sectionModel != null) {
            Phase phase = (Phase) sectionModel.getValue("phase");
            PhaseState phaseState = (PhaseState) sectionModel.getValue("phaseState");
            return usable && !phase.isEqualOrLater(Phase.TEAM_L) && phaseState != PhaseState.FINISHED;
        }

        return usable;
    }

    /**
     * Compares by reference, so passing the same instance again does nothing. A null container
     * gives an empty comment document and hides the comment panel.
     */
    public void updateContainer(SatisfactionRatingContainer ratingContainer) {
        if (this.ratingContainer != ratingContainer) {
            this.ratingContainer = ratingContainer;
            refreshStars();
            commentSource.setMediaDocument(this.ratingContainer == null ? new MediaDocument() : this.ratingContainer.getMediaDocument());
            commentPanel.setVisible(this.ratingContainer != null && this.ratingContainer.getSatisfactionRating() > 0);
        }
    }

    private void buildLayout() {
        // the horizontal layout to 'align' the stars
        InnerFormPanel starsPanel = new InnerFormPanel();
        // The stars sit side by side in their own panel, which is then placed as one cell in the
        // outer layout.
        final HorizontalFormFlowLayout starsLayout = HorizontalFormFlowLayout.createEmbeddedDefault(starsPanel);
        for (SatisfactionStarLabel label : starLabels) {
            starsLayout.addColumn(label);
        }

        // this layout holds the horizontal layout with the stars and puts the explanation component to the right
        final FormLayout ratingLayout = FormLayout.createEmbeddedDefault(this);
        ratingLayout.add(0, 0, starsPanel, FormAlignment.NORTH);
        ratingLayout.add(1, 0, explanations, FormAlignment.BOTH_FILL);
        ratingLayout.setHorizontalGapBefore(1, FormGap.BLOCK_GAP);
        ratingLayout.setHideMode(FormLayout.HideMode.REMOVE_NOTHING);

        // create a layout for the embedded comment panel
        final FormLayout commentLayout = FormLayout.createEmbeddedDefault(commentPanel);

        // comment label
        commentLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Kommentar:")), FormAlignment.LABEL_WEST);

        // the comment editor next to the label
        commentLayout.add(1, 0, commentEditor, FormAlignment.BOTH_FILL);
        // Lets the editor column take the extra width next to the caption.
        commentLayout.addColumnToFillIfSpaceAvailable(1);

        // the comment-panel added UNDER the rating field
        ratingLayout.add(0, 1, 2, 1, commentPanel, FormAlignment.BOTH_FILL);
        // Extra width goes to column 1, so the explanations widen while the stars keep their size.
        ratingLayout.addColumnToFillIfSpaceAvailable(1);
    }

    /**
     * Each label compares its own rating with the container's rating, so all five must be
     * refreshed after any change.
     */
    private void refreshStars() {
        for (SatisfactionStarLabel label : starLabels) {
            label.updateIcon();
        }
    }

    /**
     * Implements IndividualFirstLineOwner so that the layout can align the first text line with
     * the 24 pixel icon.
     */
    private class SatisfactionStarLabel extends LNLabel implements IndividualFirstLineOwner {

        /** Number of stars when this label is clicked. */
        private final int rating;

        public SatisfactionStarLabel(int rating) {
            super(IconService.get().createIcon(Symbol.STAR_GREY_24));
            this.rating = rating;

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // Clicks do nothing while the box is not usable or no container is set.
                    if (SatisfactionBox.this.isUsable() && SatisfactionBox.this.ratingContainer != null) {
                        // Clicking the star that is already selected clears the selection. For
                        // example, rating 3 and a click on star 3 set the rating to 0 and empty
                        // the comment in both the container and the editor source. A click on
                        // another star, such as star 5, sets that rating, shows the panel and
                        // keeps the existing comment.
                        if (rating == SatisfactionBox.this.ratingContainer.getSatisfactionRating()) {
                            // reset the rating and delete the comment
                            SatisfactionBox.this.ratingContainer.setSatisfactionRating(0);
                            SatisfactionBox.this.ratingContainer.setMediaDocument(new MediaDocument());
                            SatisfactionBox.this.commentSource.setMediaDocument(new MediaDocument());
                            commentPanel.setVisible(false);
                        } else {
                            SatisfactionBox.this.ratingContainer.setSatisfactionRating(rating);
                            commentPanel.setVisible(true);
                        }
                        // A new rating can change the colour of every star, not only the clicked
                        // one.
                        refreshStars();
                        // Marks the section as modified after either branch.
                        SatisfactionBox.this.sectionModel.propHasChanged().set(true);
                    }
                }
            });
        }

        public FirstLineSize getFirstLineSize() {
            FontMetrics fm = getFontMetrics(getFont());
            // Centres a text line within the 24 pixel icon height. For example, a font height of
            // 16 gives an offset of 4. A height of 15 gives 4.5, which the cast truncates to 4.
            return new FirstLineSize((int) ((24 - fm.getHeight()) / 2.0), fm.getHeight());
        }

        private void updateIcon() {
            // Stars up to the rating are yellow and the rest are grey. For example, rating 3
            // colours stars 1 to 3 yellow and stars 4 and 5 grey. A null container leaves all five
            // grey.
            if (SatisfactionBox.this.ratingContainer != null && SatisfactionBox.this.ratingContainer.getSatisfactionRating() >= rating) {
                setIcon(IconService.get().createIcon(Symbol.STAR_YELLOW_24));
            } else {
                setIcon(IconService.get().createIcon(Symbol.STAR_GREY_24));
            }
        }
    }
}
