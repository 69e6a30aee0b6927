/*
 * Keeps auction listings, item mailboxes, seller payouts, watch entries and account link codes in
 * SQL tables, and moves each row through string states using conditional UPDATEs. Each UPDATE
 * matches only the expected current state and, where relevant, the owner or a random token, so the
 * affected-row count tells the caller whether it won the transition. Multi-step changes run inside
 * tx, where findForUpdate and insertMailbox share the transaction's connection. Callers must pair
 * their calls: a listing is created PENDING, then activated, discarded or returned to the mailbox.
 * Purchases and mailbox claims lock with a token, then complete or unlock with that same token,
 * and payouts go PENDING, PAYING, then PAID or back to PENDING.
 */
package com.selvovia.auctions.db;

import com.selvovia.auctions.model.Auction;
import com.selvovia.auctions.model.AuctionStatus;
import com.selvovia.auctions.model.MailboxEntry;
import com.selvovia.auctions.util.ItemCodec;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/** All consistency-sensitive database access, including item custody transitions. */
public final class AuctionRepository {
    /**
     * State values written by this class are PENDING, PAYING and PAID; sourceAuction is null when
     * the row stored no source.
     */
    public record Payout(UUID id, UUID playerUuid, double amount, UUID sourceAuction, String state) {}
    /**
     * material is compared by exact string equality in matchingWatches, so its case and spelling
     * must match what listings store.
     */
    public record Watch(UUID id, UUID playerUuid, String material, double maxPrice) {}
    /**
     * Lets transaction bodies throw checked exceptions such as SQLException, which tx rethrows
     * after rolling back.
     */
    @FunctionalInterface private interface Tx<T> { T run(Connection c) throws Exception; }

    /**
     * Supplies connections through withConnection; every public method here runs its SQL inside
     * one such call.
     */
    private final DatabaseManager database;
    public AuctionRepository(DatabaseManager database) { this.database = database; }
    public DatabaseManager database() { return database; }

    /**
     * The id is generated before the insert so the caller can refer to the row right away.
     * material and amount are copied from the stack so listings can be searched without decoding
     * item_blob. The row starts PENDING and counts toward countSellerActive until it is activated,
     * discarded, returned or moved to RECOVERY.
     */
    public UUID createPending(UUID seller, String sellerName, ItemStack item, double price, long expiresAt) throws Exception {
        UUID id = UUID.randomUUID();
        database.withConnection(c -> { try (PreparedStatement ps = c.prepareStatement("INSERT INTO auctions(id,seller_uuid,seller_name,item_blob,material,amount,price,status,created_at,expires_at) VALUES(?,?,?,?,?,?,?,?,?,?)")) { ps.setString(1,id.toString()); ps.setString(2,seller.toString()); ps.setString(3,sellerName); ps.setBytes(4,ItemCodec.encode(item)); ps.setString(5,item.getType().name()); ps.setInt(6,item.getAmount()); ps.setDouble(7,price); ps.setString(8,AuctionStatus.PENDING.name()); ps.setLong(9,System.currentTimeMillis()); ps.setLong(10,expiresAt); ps.executeUpdate(); } return null; });
        return id;
    }
    /**
     * Returns true only when exactly one row owned by this seller was still PENDING. A second
     * call, or a call by another player, returns false.
     */
    public boolean activatePending(UUID id, UUID seller) throws Exception { return database.withConnection(c -> { try (PreparedStatement ps = c.prepareStatement("UPDATE auctions SET status='ACTIVE' WHERE id=? AND seller_uuid=? AND status='PENDING'")) { ps.setString(1,id.toString()); ps.setString(2,seller.toString()); return ps.executeUpdate()==1; } }); }
    /**
     * Unlike returnPendingToMailbox, this writes no mailbox entry, so the stored item is not
     * handed back to anyone.
     */
    public boolean discardPending(UUID id, UUID seller) throws Exception { return database.withConnection(c -> { try (PreparedStatement ps = c.prepareStatement("UPDATE auctions SET status='CANCELLED' WHERE id=? AND seller_uuid=? AND status='PENDING'")) { ps.setString(1,id.toString()); ps.setString(2,seller.toString()); return ps.executeUpdate()==1; } }); }

    /**
     * Checks owner and state first, then inserts the mailbox copy before the conditional update.
     * If the update matches no row, the explicit rollback removes that mailbox row, and tx then
     * commits an empty transaction.
     */
    public boolean returnPendingToMailbox(UUID id, UUID seller) throws Exception { return database.withConnection(c -> tx(c, t -> { Auction a=findForUpdate(t,id).orElse(null); if(a==null||a.status()!=AuctionStatus.PENDING||!a.sellerUuid().equals(seller)) return false; insertMailbox(t,seller,a.item(),id); try (PreparedStatement ps=t.prepareStatement("UPDATE auctions SET status='CANCELLED' WHERE id=? AND status='PENDING'")) { ps.setString(1,id.toString()); if(ps.executeUpdate()==1) return true; } t.rollback(); return false; })); }
    /**
     * limit is clamped to 1..100 and offset to at least 0, so limit 500 becomes 100 and offset -5
     * becomes 0. With a search, parameters 1 and 2 are the lowercased %query% pattern and 3 and 4
     * are limit and offset; without one, limit and offset are 1 and 2. Newest listings come first.
     */
    public List<Auction> listActive(int limit,int offset,String query) throws Exception { return database.withConnection(c -> { List<Auction> list=new ArrayList<>(); boolean search=query!=null&&!query.isBlank(); String sql="SELECT * FROM auctions WHERE status='ACTIVE'"+(search?" AND (LOWER(material) LIKE ? OR LOWER(seller_name) LIKE ?)":"")+" ORDER BY created_at DESC LIMIT ? OFFSET ?"; try (PreparedStatement ps=c.prepareStatement(sql)) { int i=1; if(search){String p="%"+query.toLowerCase()+"%"; ps.setString(i++,p); ps.setString(i++,p);} ps.setInt(i++, Math.max(1,Math.min(100,limit))); ps.setInt(i, Math.max(0,offset)); try (ResultSet rs=ps.executeQuery()) { while(rs.next()) list.add(map(rs)); } } return list; }); }
    public long countActive() throws Exception { return database.withConnection(c -> count(c,"SELECT COUNT(*) FROM auctions WHERE status='ACTIVE'")); }
    public long countSold() throws Exception { return database.withConnection(c -> count(c,"SELECT COUNT(*) FROM auctions WHERE status='SOLD'")); }
    /**
     * Counts PENDING and LOCKED rows as well as ACTIVE, so a listing mid-creation or mid-purchase
     * still uses one of the seller's slots.
     */
    public long countSellerActive(UUID seller) throws Exception { return database.withConnection(c -> { try (PreparedStatement s=c.prepareStatement("SELECT COUNT(*) FROM auctions WHERE seller_uuid=? AND status IN ('PENDING','ACTIVE','LOCKED')")){ s.setString(1,seller.toString()); try(ResultSet r=s.executeQuery()){return r.next()?r.getLong(1):0L;}}}); }
    /**
     * Returns 0 when the query yields no row.
     */
    private long count(Connection c,String sql) throws SQLException { try(PreparedStatement s=c.prepareStatement(sql); ResultSet r=s.executeQuery()){return r.next()?r.getLong(1):0L;}}

    public Optional<Auction> find(UUID id) throws Exception { return database.withConnection(c -> { try (PreparedStatement ps=c.prepareStatement("SELECT * FROM auctions WHERE id=?")) { ps.setString(1,id.toString()); try (ResultSet rs=ps.executeQuery()) { return rs.next()?Optional.of(map(rs)):Optional.empty(); } } }); }

    /**
     * The UPDATE succeeds only for an ACTIVE row whose expires_at is still after now. Exactly one
     * concurrent caller can change it, and that caller gets the row re-read inside the same
     * transaction. Everyone else gets empty, including when the listing has expired.
     */
    public Optional<Auction> lockForPurchase(UUID id,String token,long expires) throws Exception { return database.withConnection(c -> tx(c,t -> { try (PreparedStatement ps=t.prepareStatement("UPDATE auctions SET status='LOCKED', lock_token=?, lock_expires=? WHERE id=? AND status='ACTIVE' AND expires_at>?")) { ps.setString(1,token); ps.setLong(2,expires); ps.setString(3,id.toString()); ps.setLong(4,System.currentTimeMillis()); if(ps.executeUpdate()!=1) return Optional.empty(); } return findForUpdate(t,id); })); }
    /**
     * Only the holder of the matching token can put the row back to ACTIVE. After
     * recoverStaleLocks has cleared the token, this returns false.
     */
    public boolean unlockPurchase(UUID id,String token) throws Exception { return database.withConnection(c -> { try (PreparedStatement ps=c.prepareStatement("UPDATE auctions SET status='ACTIVE', lock_token=NULL, lock_expires=NULL WHERE id=? AND status='LOCKED' AND lock_token=?")) { ps.setString(1,id.toString()); ps.setString(2,token); return ps.executeUpdate()==1; } }); }

    /**
     * Succeeds only while the row is still LOCKED under this token. The item goes to the buyer's
     * mailbox and the seller gets a PENDING payout of sellerPrice. The transactions row records
     * a.price() instead, so the two amounts can differ. The final update checks the lock and token
     * again before marking the row SOLD; when they no longer match, the mailbox entry and payout
     * are rolled back.
     */
    public boolean completeSale(UUID id,String token,UUID buyer,String buyerName,double sellerPrice) throws Exception { return database.withConnection(c -> tx(c,t -> { Auction a=findForUpdate(t,id).orElse(null); if(a==null||a.status()!=AuctionStatus.LOCKED||!token.equals(a.lockToken())) return false; UUID transaction=UUID.randomUUID(), payout=UUID.randomUUID(); insertMailbox(t,buyer,a.item(),id); try(PreparedStatement ps=t.prepareStatement("INSERT INTO payouts(id,player_uuid,amount,source_auction,state,created_at) VALUES(?,?,?,?,?,?)")){ps.setString(1,payout.toString());ps.setString(2,a.sellerUuid().toString());ps.setDouble(3,sellerPrice);ps.setString(4,id.toString());ps.setString(5,"PENDING");ps.setLong(6,System.currentTimeMillis());ps.executeUpdate();} try(PreparedStatement ps=t.prepareStatement("INSERT INTO transactions(id,auction_id,buyer_uuid,seller_uuid,price,created_at) VALUES(?,?,?,?,?,?)")){ps.setString(1,transaction.toString());ps.setString(2,id.toString());ps.setString(3,buyer.toString());ps.setString(4,a.sellerUuid().toString());ps.setDouble(5,a.price());ps.setLong(6,System.currentTimeMillis());ps.executeUpdate();} try(PreparedStatement ps=t.prepareStatement("UPDATE auctions SET status='SOLD', buyer_uuid=?, buyer_name=?, sold_at=?, lock_token=NULL, lock_expires=NULL WHERE id=? AND status='LOCKED' AND lock_token=?")) { ps.setString(1,buyer.toString());ps.setString(2,buyerName);ps.setLong(3,System.currentTimeMillis());ps.setString(4,id.toString());ps.setString(5,token);if(ps.executeUpdate()==1)return true; } t.rollback(); return false; })); }

    /**
     * The 30000 ms lock_expires lets recoverStaleLocks reset the row to ACTIVE if this path
     * stalls. Taking the lock first stops a purchase lock or expiry from acting on the same row.
     * The item then goes to the seller's mailbox, and the result is whether the final
     * token-checked update marked the row CANCELLED.
     */
    public boolean cancel(UUID id,UUID seller,String token) throws Exception { return database.withConnection(c -> tx(c,t -> { try(PreparedStatement ps=t.prepareStatement("UPDATE auctions SET status='LOCKED', lock_token=?, lock_expires=? WHERE id=? AND seller_uuid=? AND status='ACTIVE'")){ps.setString(1,token);ps.setLong(2,System.currentTimeMillis()+30000L);ps.setString(3,id.toString());ps.setString(4,seller.toString());if(ps.executeUpdate()!=1)return false;} Auction a=findForUpdate(t,id).orElse(null); if(a==null)return false; insertMailbox(t,seller,a.item(),id); try(PreparedStatement ps=t.prepareStatement("UPDATE auctions SET status='CANCELLED', lock_token=NULL, lock_expires=NULL WHERE id=? AND status='LOCKED' AND lock_token=?")){ps.setString(1,id.toString());ps.setString(2,token);return ps.executeUpdate()==1;} })); }

    /**
     * limit is clamped to 1..500, oldest expiry first. Each row is re-checked by the
     * status='ACTIVE' update, so one locked for purchase after the SELECT is skipped. Only rows
     * that really changed get a mailbox entry and are counted.
     */
    public int expireDue(int limit) throws Exception { return database.withConnection(c -> tx(c,t -> { List<Auction> due=new ArrayList<>(); try(PreparedStatement ps=t.prepareStatement("SELECT * FROM auctions WHERE status='ACTIVE' AND expires_at<=? ORDER BY expires_at ASC LIMIT ?")){ps.setLong(1,System.currentTimeMillis());ps.setInt(2,Math.max(1,Math.min(500,limit)));try(ResultSet rs=ps.executeQuery()){while(rs.next())due.add(map(rs));}} int count=0; for(Auction a:due){ try(PreparedStatement ps=t.prepareStatement("UPDATE auctions SET status='EXPIRED' WHERE id=? AND status='ACTIVE'")){ps.setString(1,a.id().toString()); if(ps.executeUpdate()==1){insertMailbox(t,a.sellerUuid(),a.item(),a.id());count++;}}} return count; })); }

    /**
     * olderThan is an epoch-millisecond cutoff compared inclusively with created_at. It returns
     * how many PENDING rows were moved to RECOVERY.
     */
    public int markStalePendingsForReview(long olderThan) throws Exception {
        return database.withConnection(c -> { try (PreparedStatement ps=c.prepareStatement("UPDATE auctions SET status='RECOVERY' WHERE status='PENDING' AND created_at<=?")) { ps.setLong(1,olderThan); return ps.executeUpdate(); } });
    }
    /**
     * Oldest first, limit clamped to 1..100.
     */
    public List<Auction> listRecovery(int limit) throws Exception {
        return database.withConnection(c -> { List<Auction> out=new ArrayList<>(); try(PreparedStatement ps=c.prepareStatement("SELECT * FROM auctions WHERE status='RECOVERY' ORDER BY created_at ASC LIMIT ?")){ps.setInt(1,Math.max(1,Math.min(100,limit)));try(ResultSet rs=ps.executeQuery()){while(rs.next())out.add(map(rs));}} return out; });
    }
    /**
     * With returnToMailbox the seller's mailbox gets the item; without it the row is only
     * cancelled. If the conditional update matches nothing, the rollback also removes the mailbox
     * insert.
     */
    public boolean resolveRecovery(UUID id,boolean returnToMailbox) throws Exception {
        return database.withConnection(c -> tx(c,t -> { Auction a=findForUpdate(t,id).orElse(null); if(a==null||a.status()!=AuctionStatus.RECOVERY)return false; if(returnToMailbox)insertMailbox(t,a.sellerUuid(),a.item(),a.id()); try(PreparedStatement ps=t.prepareStatement("UPDATE auctions SET status='CANCELLED' WHERE id=? AND status='RECOVERY'")){ps.setString(1,id.toString());if(ps.executeUpdate()==1)return true;} t.rollback();return false; }));
    }
    /**
     * The cutoff is strict (lock_expires < olderThan), and rows with a null lock_expires are never
     * touched. Clearing lock_token makes a later completeSale or unlockPurchase with the old token
     * fail.
     */
    public int recoverStaleLocks(long olderThan) throws Exception { return database.withConnection(c -> { try (PreparedStatement ps=c.prepareStatement("UPDATE auctions SET status='ACTIVE', lock_token=NULL, lock_expires=NULL WHERE status='LOCKED' AND lock_expires IS NOT NULL AND lock_expires<?")) { ps.setLong(1,olderThan); return ps.executeUpdate(); } }); }

    /**
     * Returns only AVAILABLE entries, oldest first, limit clamped to 1..100. A null source_auction
     * stays null instead of failing UUID parsing.
     */
    public List<MailboxEntry> mailbox(UUID player,int limit) throws Exception { return database.withConnection(c -> { List<MailboxEntry> out=new ArrayList<>(); try(PreparedStatement ps=c.prepareStatement("SELECT * FROM mailbox WHERE player_uuid=? AND state='AVAILABLE' ORDER BY created_at ASC LIMIT ?")){ps.setString(1,player.toString());ps.setInt(2,Math.max(1,Math.min(100,limit)));try(ResultSet rs=ps.executeQuery()){while(rs.next()){String src=rs.getString("source_auction");out.add(new MailboxEntry(UUID.fromString(rs.getString("id")),player,ItemCodec.decode(rs.getBytes("item_blob")),src==null?null:UUID.fromString(src),rs.getString("state"),Instant.ofEpochMilli(rs.getLong("created_at"))));}}} return out; }); }
    /**
     * The first update lets one caller move an AVAILABLE entry to CLAIMING under its token. The
     * follow-up select by that token confirms ownership and decodes the item. The caller must
     * later pass the same token to completeMailboxClaim or unlockMailboxClaim.
     */
    public Optional<MailboxEntry> lockMailbox(UUID id,UUID player,String token) throws Exception { return database.withConnection(c -> tx(c,t -> { try(PreparedStatement ps=t.prepareStatement("UPDATE mailbox SET state='CLAIMING', claim_token=? WHERE id=? AND player_uuid=? AND state='AVAILABLE'")){ps.setString(1,token);ps.setString(2,id.toString());ps.setString(3,player.toString());if(ps.executeUpdate()!=1)return Optional.empty();} try(PreparedStatement ps=t.prepareStatement("SELECT * FROM mailbox WHERE id=? AND player_uuid=? AND state='CLAIMING' AND claim_token=?")){ps.setString(1,id.toString());ps.setString(2,player.toString());ps.setString(3,token);try(ResultSet rs=ps.executeQuery()){if(!rs.next())return Optional.empty();String src=rs.getString("source_auction");return Optional.of(new MailboxEntry(id,player,ItemCodec.decode(rs.getBytes("item_blob")),src==null?null:UUID.fromString(src),"CLAIMING",Instant.ofEpochMilli(rs.getLong("created_at"))));}}})); }
    /**
     * Succeeds only for the token that locked the entry, so an entry reaches CLAIMED at most once.
     */
    public boolean completeMailboxClaim(UUID id,UUID player,String token) throws Exception { return database.withConnection(c -> { try(PreparedStatement ps=c.prepareStatement("UPDATE mailbox SET state='CLAIMED' WHERE id=? AND player_uuid=? AND state='CLAIMING' AND claim_token=?")){ps.setString(1,id.toString());ps.setString(2,player.toString());ps.setString(3,token);return ps.executeUpdate()==1;}}); }
    /**
     * Puts a claim back to AVAILABLE and clears the token so the entry can be claimed again.
     */
    public boolean unlockMailboxClaim(UUID id,UUID player,String token) throws Exception { return database.withConnection(c -> { try(PreparedStatement ps=c.prepareStatement("UPDATE mailbox SET state='AVAILABLE', claim_token=NULL WHERE id=? AND player_uuid=? AND state='CLAIMING' AND claim_token=?")){ps.setString(1,id.toString());ps.setString(2,player.toString());ps.setString(3,token);return ps.executeUpdate()==1;}}); }

    /**
     * Lists PENDING payouts oldest first, with limit clamped to 1..100.
     */
    public List<Payout> pendingPayouts(UUID player,int limit) throws Exception { return database.withConnection(c -> { List<Payout> out=new ArrayList<>(); try(PreparedStatement ps=c.prepareStatement("SELECT * FROM payouts WHERE player_uuid=? AND state='PENDING' ORDER BY created_at ASC LIMIT ?")){ps.setString(1,player.toString());ps.setInt(2,Math.max(1,Math.min(100,limit)));try(ResultSet rs=ps.executeQuery()){while(rs.next()){String s=rs.getString("source_auction");out.add(new Payout(UUID.fromString(rs.getString("id")),player,rs.getDouble("amount"),s==null?null:UUID.fromString(s),rs.getString("state")));}}} return out; }); }
    /**
     * Returns true for only one caller per payout. That caller must then call markPayoutPaid after
     * paying, or resetPayout if paying failed.
     */
    public boolean markPayoutPaying(UUID id,UUID player) throws Exception { return database.withConnection(c -> { try(PreparedStatement ps=c.prepareStatement("UPDATE payouts SET state='PAYING' WHERE id=? AND player_uuid=? AND state='PENDING'")){ps.setString(1,id.toString());ps.setString(2,player.toString());return ps.executeUpdate()==1;}}); }
    /**
     * Ignores the affected count, so a payout not in PAYING is left unchanged without an error.
     */
    public void markPayoutPaid(UUID id) throws Exception { database.withConnection(c -> { try(PreparedStatement ps=c.prepareStatement("UPDATE payouts SET state='PAID' WHERE id=? AND state='PAYING'")){ps.setString(1,id.toString());ps.executeUpdate();} return null; }); }
    /**
     * Returns a PAYING payout to PENDING so pendingPayouts lists it again; it has no effect in any
     * other state.
     */
    public void resetPayout(UUID id) throws Exception { database.withConnection(c -> { try(PreparedStatement ps=c.prepareStatement("UPDATE payouts SET state='PENDING' WHERE id=? AND state='PAYING'")){ps.setString(1,id.toString());ps.executeUpdate();} return null; }); }

    /**
     * The material string is stored as given, with no normalising, and the new id is returned.
     */
    public UUID addWatch(UUID player,String material,double max) throws Exception { UUID id=UUID.randomUUID(); database.withConnection(c -> { try(PreparedStatement ps=c.prepareStatement("INSERT INTO watchlist(id,player_uuid,material,max_price,created_at) VALUES(?,?,?,?,?)")){ps.setString(1,id.toString());ps.setString(2,player.toString());ps.setString(3,material);ps.setDouble(4,max);ps.setLong(5,System.currentTimeMillis());ps.executeUpdate();} return null; }); return id; }
    /**
     * Matches when max_price >= price. A watch with max 100 matches prices 100 and 80 but not 120.
     * At most 200 rows are returned.
     */
    public List<Watch> matchingWatches(String material,double price) throws Exception { return database.withConnection(c -> { List<Watch> out=new ArrayList<>(); try(PreparedStatement ps=c.prepareStatement("SELECT * FROM watchlist WHERE material=? AND max_price>=? LIMIT 200")){ps.setString(1,material);ps.setDouble(2,price);try(ResultSet rs=ps.executeQuery()){while(rs.next())out.add(new Watch(UUID.fromString(rs.getString("id")),UUID.fromString(rs.getString("player_uuid")),material,rs.getDouble("max_price")));}} return out; }); }

    /**
     * In one transaction it deletes this user's earlier code and every expired code, then inserts
     * the new one. Each user therefore keeps at most one live code.
     */
    public void storeDiscordCode(String code,String discordUser,long expires) throws Exception { database.withConnection(c -> tx(c,t -> { try(PreparedStatement ps=t.prepareStatement("DELETE FROM discord_link_codes WHERE discord_user_id=? OR expires_at<?")){ps.setString(1,discordUser);ps.setLong(2,System.currentTimeMillis());ps.executeUpdate();} try(PreparedStatement ps=t.prepareStatement("INSERT INTO discord_link_codes(code,discord_user_id,expires_at) VALUES(?,?,?)")){ps.setString(1,code);ps.setString(2,discordUser);ps.setLong(3,expires);ps.executeUpdate();} return null; })); }
    /**
     * A code is rejected only when expires_at is strictly before now, so it is still valid at the
     * exact expiry millisecond. Old links for either the player or the user id are deleted first,
     * so each side keeps one link. The code is then deleted so it can be redeemed only once.
     */
    public Optional<String> redeemDiscordCode(UUID player,String code) throws Exception { return database.withConnection(c -> tx(c,t -> { String discord; try(PreparedStatement ps=t.prepareStatement("SELECT discord_user_id,expires_at FROM discord_link_codes WHERE code=?")){ps.setString(1,code);try(ResultSet rs=ps.executeQuery()){if(!rs.next()||rs.getLong("expires_at")<System.currentTimeMillis())return Optional.empty();discord=rs.getString("discord_user_id");}} try(PreparedStatement ps=t.prepareStatement("DELETE FROM discord_links WHERE player_uuid=? OR discord_user_id=?")){ps.setString(1,player.toString());ps.setString(2,discord);ps.executeUpdate();} try(PreparedStatement ps=t.prepareStatement("INSERT INTO discord_links(player_uuid,discord_user_id,linked_at) VALUES(?,?,?)")){ps.setString(1,player.toString());ps.setString(2,discord);ps.setLong(3,System.currentTimeMillis());ps.executeUpdate();} try(PreparedStatement ps=t.prepareStatement("DELETE FROM discord_link_codes WHERE code=?")){ps.setString(1,code);ps.executeUpdate();} return Optional.of(discord); })); }
    /**
     * Returns empty when the player has no link row.
     */
    public Optional<String> discordId(UUID player) throws Exception { return database.withConnection(c -> { try(PreparedStatement ps=c.prepareStatement("SELECT discord_user_id FROM discord_links WHERE player_uuid=?")){ps.setString(1,player.toString());try(ResultSet rs=ps.executeQuery()){return rs.next()?Optional.of(rs.getString(1)):Optional.empty();}}}); }

    /**
     * Each call creates a new AVAILABLE entry with a random id, so calling it twice for one
     * auction gives two claimable copies. A null source is stored as SQL NULL.
     */
    private void insertMailbox(Connection c,UUID player,ItemStack item,UUID source) throws SQLException { try(PreparedStatement ps=c.prepareStatement("INSERT INTO mailbox(id,player_uuid,item_blob,source_auction,state,created_at) VALUES(?,?,?,?,?,?)")){ps.setString(1,UUID.randomUUID().toString());ps.setString(2,player.toString());ps.setBytes(3,ItemCodec.encode(item));ps.setString(4,source==null?null:source.toString());ps.setString(5,"AVAILABLE");ps.setLong(6,System.currentTimeMillis());ps.executeUpdate();} }
    /**
     * Runs on the caller's connection, so inside tx it sees rows already changed earlier in the
     * same transaction.
     */
    private Optional<Auction> findForUpdate(Connection c,UUID id) throws SQLException { try(PreparedStatement ps=c.prepareStatement("SELECT * FROM auctions WHERE id=?")){ps.setString(1,id.toString());try(ResultSet rs=ps.executeQuery()){return rs.next()?Optional.of(map(rs)):Optional.empty();}}}
    /**
     * Timestamps are epoch milliseconds. buyer_uuid may be null before a sale.
     * AuctionStatus.valueOf throws IllegalArgumentException for a status text that has no enum
     * constant.
     */
    private Auction map(ResultSet rs) throws SQLException { String buyer=rs.getString("buyer_uuid"); return new Auction(UUID.fromString(rs.getString("id")),UUID.fromString(rs.getString("seller_uuid")),rs.getString("seller_name"),ItemCodec.decode(rs.getBytes("item_blob")),rs.getString("material"),rs.getInt("amount"),rs.getDouble("price"),AuctionStatus.valueOf(rs.getString("status")),Instant.ofEpochMilli(rs.getLong("created_at")),Instant.ofEpochMilli(rs.getLong("expires_at")),buyer==null?null:UUID.fromString(buyer),rs.getString("buyer_name"),rs.getString("lock_token")); }
    /**
     * Saves and restores the connection's auto-commit flag, so a connection reused by
     * withConnection leaves in its earlier mode. It commits only when work returns normally; any
     * exception triggers a rollback and is rethrown. A rollback failure during that is swallowed
     * so the original exception is the one that surfaces.
     */
    private <T> T tx(Connection c,Tx<T> work) throws Exception { boolean old=c.getAutoCommit(); c.setAutoCommit(false); try { T result=work.run(c); c.commit(); return result; } catch(Exception ex) { try{c.rollback();}catch(SQLException ignored){} throw ex; } finally { c.setAutoCommit(old); } }
}
