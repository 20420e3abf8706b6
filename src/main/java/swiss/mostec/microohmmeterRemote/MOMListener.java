/*
 * Declares argument-free notification callbacks, one per event or changed value; since none
 * carries data, an implementer must fetch the new state itself.
 */
package swiss.mostec.microohmmeterRemote;

/**
 * Interface für die Kommunikation von MOM und Datacommunication
 */
interface MOMListener {
    void InitDone();
    void NewMeasurement();
    void UpdateHistoryReadOutProgress();

    void LEDStatusChanged();
    void COMStatusChanged();
    void IsetChanged();

    void Ipreset1Changed();
    void Ipreset2Changed();
    void Ipreset3Changed();

    void RmeasChanged();
    void ImeasChanged();
}
