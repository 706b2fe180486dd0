package de.jalvinix.economy.models;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

/**
 * Immutable Snapshot eines PlayerAccounts zu einem bestimmten Zeitpunkt.
 */
public class PlayerAccountSnapshot {

    private final BigDecimal balance;
    private final BigDecimal bankBalance;
    private final boolean acceptingPayments;
    /**
     * Holds the list it is given. The account-based constructors pass a fresh copy, and a null
     * list becomes an empty one.
     */
    private final List<PlayerAccount.OfflinePayment> offlinePayments;

    /**
     * Erstellt einen Snapshot mit Standard-Bank-Kontostand (0).
     */
    public PlayerAccountSnapshot(BigDecimal balance, boolean acceptingPayments) {
        this.balance = balance;
        this.bankBalance = BigDecimal.ZERO;
        this.acceptingPayments = acceptingPayments;
        this.offlinePayments = Collections.emptyList();
    }

    /**
     * Erstellt einen Snapshot mit vollständigen Daten.
     */
    public PlayerAccountSnapshot(BigDecimal balance, BigDecimal bankBalance, boolean acceptingPayments, List<PlayerAccount.OfflinePayment> offlinePayments) {
        this.balance = balance;
        this.bankBalance = bankBalance != null ? bankBalance : BigDecimal.ZERO;
        this.acceptingPayments = acceptingPayments;
        // Collections.emptyList cannot be modified, so callers must not add to the list returned
        // for a snapshot without payments.
        this.offlinePayments = offlinePayments != null ? offlinePayments : Collections.emptyList();
    }

    /**
     * Erstellt einen Snapshot aus einem PlayerAccount.
     */
    public PlayerAccountSnapshot(PlayerAccount account) {
        // Uses createSnapshot so all four values are read under the account's lock in one step,
        // not through separate getter calls.
        PlayerAccountSnapshot snap = account.createSnapshot();
        this.balance = snap.balance;
        this.bankBalance = snap.bankBalance;
        this.acceptingPayments = snap.acceptingPayments;
        this.offlinePayments = snap.offlinePayments;
    }

    /**
     * Gibt den Bargeld-Kontostand zurück.
     */
    public BigDecimal getBalance() {
        return balance;
    }

    /**
     * Gibt den Bank-Kontostand zurück.
     */
    public BigDecimal getBankBalance() {
        return bankBalance;
    }

    /**
     * Prüft, ob das Konto Zahlungen empfängt.
     */
    public boolean isAcceptingPayments() {
        return acceptingPayments;
    }

    /**
     * Gibt alle offenen Offline-Zahlungen zurück.
     */
    public List<PlayerAccount.OfflinePayment> getOfflinePayments() {
        return offlinePayments;
    }
}
