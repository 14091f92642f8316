/*
 * Holds a snapshot of a KLwObjectsView's compression settings (wavelet quality, lossless flag and
 * quality, auto-rescale) that can be compared with another snapshot and pushed back into the
 * owner's controls.
 */
package com.brivorio.ui.lightweight;

class KLwObjectsViewState
{
    public int waveletQ;
    public boolean useLossless;
    public int losslessQ;
    public int autoRescaleQ;
    private final KLwObjectsView owner;

    public KLwObjectsViewState(KLwObjectsView owner, int waveletQ, boolean useLossless, int losslessQ, int autoRescaleQ)
    {
        this.owner=owner;
        this.waveletQ=waveletQ;
        this.useLossless=useLossless;
        this.losslessQ=losslessQ;
        this.autoRescaleQ=autoRescaleQ;
    }

    /**
     * losslessQ counts only when lossless is on; with lossless off, states that differ only in
     * losslessQ (say 5 versus 9) are equal.
     */
    public boolean equals(Object obj)
    {
        if (obj==null || !(obj instanceof KLwObjectsViewState)) {
            return false;
        }
        KLwObjectsViewState other=(KLwObjectsViewState) obj;
        return other.waveletQ==waveletQ &&
            other.useLossless==useLossless &&
            (!useLossless || other.losslessQ==losslessQ) &&
            other.autoRescaleQ == autoRescaleQ;
    }

    /**
     * The owner's applying-preset flag is raised while the controls are set and cleared in
     * finally. The preset combo then selects this state, or falls back to selectByUserItem(null)
     * if that fails.
     */
    public void apply()
    {
        try {
            KLwObjectsView.setApplyingPreset(owner, true);
            owner.waveletQualitySlider.setValue(waveletQ);
            owner.losslessCheckbox.setState(useLossless);
            owner.losslessQualitySlider.setValue(losslessQ);
            owner.autoRescaleSlider.setValue(autoRescaleQ);

            if (!owner.presetCombo.selectByUserItem(this)) {
                owner.presetCombo.selectByUserItem(null);
            }
        }
        finally {
            KLwObjectsView.setApplyingPreset(owner, false);
        }
    }
}
