package de.jalvinix.economy.models;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Repräsentiert ein Spieler-Konto in der Wirtschaft.
 * Speichert Kontostand, Bank-Kontostand, Zahlungseinstellungen und offene Offline-Zahlungen.
 */
public class PlayerAccount {

    /**
     * All state is guarded by this instance's monitor. Every accessor is synchronized, so a
     * snapshot sees balance, bank balance, flag and payments from one moment.
     */
    private BigDecimal balance;
    private BigDecimal bankBalance;
    private boolean acceptingPayments;
    /**
     * Final and kept in insertion order, so clearOfflinePayments empties this same list instead of
     * replacing it. Several payments from one sender stay separate entries.
     */
    private final List<OfflinePayment> offlinePayments;

    /**
     * Erstellt ein neues PlayerAccount mit Standard-Bank-Kontostand (0).
     */
    public PlayerAccount(BigDecimal balance, boolean acceptingPayments) {
        this.balance = balance;
        // A new account always starts with a zero bank balance, whatever cash balance is passed
        // in.
        this.bankBalance = BigDecimal.ZERO;
        this.acceptingPayments = acceptingPayments;
        this.offlinePayments = new ArrayList<>();
    }

    /**
     * Erstellt ein PlayerAccount mit vollständigen Daten.
     */
    public PlayerAccount(BigDecimal balance, boolean acceptingPayments, BigDecimal bankBalance) {
        this.balance = balance;
        // A null bank balance, for example from storage, is read as zero, so this constructor
        // never leaves the bank balance null.
        this.bankBalance = bankBalance != null ? bankBalance : BigDecimal.ZERO;
        this.acceptingPayments = acceptingPayments;
        this.offlinePayments = new ArrayList<>();
    }

    /**
     * Gibt den Bargeld-Kontostand zurück.
     */
    public synchronized BigDecimal getBalance() {
        return balance;
    }

    /**
     * Setzt den Bargeld-Kontostand.
     */
    public synchronized void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    /**
     * Gibt den Bank-Kontostand zurück.
     */
    public synchronized BigDecimal getBankBalance() {
        return bankBalance;
    }

    /**
     * Setzt den Bank-Kontostand.
     */
    public synchronized void setBankBalance(BigDecimal bankBalance) {
        this.bankBalance = bankBalance;
    }

    /**
     * Prüft, ob das Konto Zahlungen empfängt.
     */
    public synchronized boolean isAcceptingPayments() {
        return acceptingPayments;
    }

    /**
     * Setzt, ob das Konto Zahlungen empfängt.
     */
    public synchronized void setAcceptingPayments(boolean acceptingPayments) {
        this.acceptingPayments = acceptingPayments;
    }

    /**
     * Erstellt einen Snapshot des aktuellen Kontostands.
     *
     * @return Ein unveränderlicher Snapshot des Account-Zustands
     */
    public synchronized PlayerAccountSnapshot createSnapshot() {
        // The payment list is copied, so later adds or clears on the account do not change a
        // snapshot that was already taken.
        return new PlayerAccountSnapshot(balance, bankBalance, acceptingPayments, new ArrayList<>(offlinePayments));
    }

    // ========== Offline-Payments Verwaltung ==========

    /**
     * Fügt eine Offline-Zahlung hinzu.
     */
    public synchronized void addOfflinePayment(String senderName, BigDecimal amount) {
        offlinePayments.add(new OfflinePayment(senderName, amount));
    }

    /**
     * Gibt alle offenen Offline-Zahlungen zurück.
     */
    public synchronized List<OfflinePayment> getOfflinePayments() {
        return offlinePayments;
    }

    /**
     * Löscht alle offenen Offline-Zahlungen.
     */
    public synchronized void clearOfflinePayments() {
        offlinePayments.clear();
    }

    /**
     * Prüft, ob offene Offline-Zahlungen existieren.
     */
    public synchronized boolean hasOfflinePayments() {
        return !offlinePayments.isEmpty();
    }

    /**
     * Repräsentiert eine Zahlung, die während der Offline-Zeit des Spielers eingegangen ist.
     */
    public static class OfflinePayment {
        private final String senderName;
        private final BigDecimal amount;

        public OfflinePayment(String senderName, BigDecimal amount) {
            this.senderName = senderName;
            this.amount = amount;
        }

        public String getSenderName() {
            return senderName;
        }

        public BigDecimal getAmount() {
            return amount;
        }
    }
}
