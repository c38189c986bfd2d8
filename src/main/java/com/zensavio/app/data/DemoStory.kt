package com.zensavio.app.data

import android.content.pm.ActivityInfo

/**
 * Holds a fixed story list and its scripts, built once on first access to the object, as read-only
 * collections. The id "demo_01" in storyList must match the key in scripts exactly; if one is
 * renamed and not the other, looking up the script by that story's id finds nothing. The Story
 * entry passes id and title by name, then null, null, false and SCREEN_ORIENTATION_SENSOR_LANDSCAPE
 * by position. Kotlin only accepts
 * positional arguments after named ones when each named argument sits in its own parameter slot,
 * so id and title must stay the first two parameters. The last four values fill the next parameters
 * in declaration order, so reordering Story's constructor parameters could move them to different
 * fields without a compile error if the types still fit. Each script is a List, so nodes keep the
 * order they are written in here. The entries named "系统" separate the two scenes, and the last one
 * ends the demo. Inserting, removing or moving a node shifts the position of every node after it.
 */
object DemoStory {

    // 伪造一个故事列表
    val storyList = listOf(
        Story(
            id = "demo_01",
            title = "日常合集",
            null,
            null,
            false,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        )
    )

    // Key 是 storyId，Value 是该故事的对话节点列表
    val scripts = mapOf(
        "demo_01" to listOf(
            // --- 背景旁白 ---
            DialogNode(characterName = "旁白", text = "午后的阳光透过教室的窗户，洒在课桌上。"),

            // --- 第一段：老师与泰格 ---
            DialogNode(characterName = "老师", text = "那么，这道微积分题的解法就是这样。大家听懂了吗？"),
            DialogNode(characterName = "旁白", text = "讲台上，地中海发型的山羊老师正拿着粉笔敲击黑板。"),
            DialogNode(characterName = "泰格", text = "（虎兽人，趴在桌子上打了个大大的哈欠，尾巴烦躁地甩来甩去）\n呼...好困...数学课简直是催眠曲。"),
            DialogNode(characterName = "巴鲁", text = "（牛兽人，坐在旁边，手里拿着笔认真记笔记，头上的牛角随着动作微微晃动）\n泰格，别睡了，这道题期末肯定要考的。"),
            DialogNode(characterName = "泰格", text = "（半睁开一只眼睛）\n考就考呗，反正我闭着眼睛也能及格。"),
            DialogNode(characterName = "巴鲁", text = "（无奈地叹了口气）\n上次测验是谁只考了及格线多一分的？"),
            DialogNode(characterName = "泰格", text = "（猛地坐直，耳朵竖起）\n那是因为我那天没吃饱！发挥失常！"),
            DialogNode(characterName = "老师", text = "泰格！巴鲁！后面那两个，不要交头接耳！"),
            DialogNode(characterName = "泰格&巴鲁", text = "（异口同声）\n是，老师！"),

            // --- 第二段：下课与运动 ---
            DialogNode(characterName = "旁白", text = "叮铃铃铃——下课铃声终于响起。"),
            DialogNode(characterName = "老师", text = "下课。大家记得完成练习册的第三章。"),
            DialogNode(characterName = "泰格", text = "（瞬间复活，一把抓起篮球）\n终于解放了！巴鲁，走！去球场！"),
            DialogNode(characterName = "巴鲁", text = "（慢条斯理地收拾书包）\n你这家伙，一听到打球就精神百倍。"),
            DialogNode(characterName = "泰格", text = "废话，我可是校队的主力！今天我非要在你头上暴扣不可！"),
            DialogNode(characterName = "巴鲁", text = "（哼了一声，站起身，高大的身躯像一堵墙）\n就凭你？你那点力气在内线可撞不动我。"),
            DialogNode(characterName = "旁白", text = "两人来到室外篮球场，阳光正好，微风不燥。"),
            DialogNode(characterName = "泰格", text = "（运球如飞，橘色的皮毛在阳光下闪闪发光）\n看招！"),
            DialogNode(characterName = "旁白", text = "泰格一个变向加速，试图从右侧突破。"),
            DialogNode(characterName = "巴鲁", text = "（稳稳扎下马步，张开双臂）\n此路不通！"),
            DialogNode(characterName = "旁白", text = "砰！两人结结实实地撞在一起，发出肌肉碰撞的闷响。"),
            DialogNode(characterName = "泰格", text = "（被弹开半步，咬牙切齿）\n可恶，你这家伙是铁打的吗！"),
            DialogNode(characterName = "巴鲁", text = "（咧嘴一笑）\n牛的底盘可是很稳的。"),
            DialogNode(characterName = "旁白", text = "泰格见硬突不行，立刻后撤步，高高跃起，投出一个三分球。"),
            DialogNode(characterName = "旁白", text = "唰——篮球空心入网。"),
            DialogNode(characterName = "泰格", text = "（得意地甩了甩尾巴）\n怎么样！这叫技术！"),
            DialogNode(characterName = "巴鲁", text = "（捡起球）\n算你运气好。轮到我了。"),
            DialogNode(characterName = "旁白", text = "接下来的一个小时，两人在球场上挥洒汗水，互不相让。"),
            DialogNode(characterName = "泰格", text = "（双手撑着膝盖，大口喘气）\n呼...呼...今天...算平局..."),
            DialogNode(characterName = "巴鲁", text = "（浑身是汗，拿起毛巾擦了擦脸）\n承认吧，最后那个盖帽是我赢了。"),
            DialogNode(characterName = "泰格", text = "（不服气地撇嘴）\n切，那是你犯规了！打手了！"),
            DialogNode(characterName = "巴鲁", text = "（笑着拍了拍泰格的肩膀）\n行了行了，别嘴硬了。肚子饿了吧？"),
            DialogNode(characterName = "泰格", text = "（肚子适时地发出一声巨大的轰鸣）\n咕噜噜——"),
            DialogNode(characterName = "泰格", text = "（脸一红，捂住肚子）\n咳，确实有点。"),
            DialogNode(characterName = "巴鲁", text = "走吧，去食堂。今天有你最喜欢的红烧肉。"),
            DialogNode(characterName = "泰格", text = "（眼睛瞬间亮起）\n真的？！那还等什么！冲啊！"),

            // --- 第三段：食堂 ---
            DialogNode(characterName = "旁白", text = "食堂里，两人端着堆得像小山一样的餐盘坐下。"),
            DialogNode(characterName = "泰格", text = "（狼吞虎咽，满嘴都是酱汁）\n呜呜呜...太好吃了！打完球吃肉简直是天堂！"),
            DialogNode(characterName = "巴鲁", text = "（细嚼慢咽地吃着蔬菜沙拉和牛排）\n你慢点吃，没人跟你抢。"),
            DialogNode(characterName = "泰格", text = "（含糊不清地说）\n你不懂，肉就是要大口吃才香！"),
            DialogNode(characterName = "巴鲁", text = "（递过一张纸巾）\n擦擦嘴吧，酱汁都弄到胡子上了。"),
            DialogNode(characterName = "泰格", text = "（胡乱抹了一把）\n谢啦。对了，明天周末，有什么打算？"),
            DialogNode(characterName = "巴鲁", text = "我打算去图书馆复习一下今天的微积分。"),
            DialogNode(characterName = "泰格", text = "（一脸嫌弃）\n不是吧老兄？周末还学习？"),
            DialogNode(characterName = "巴鲁", text = "不然呢？像你一样睡一整天？"),
            DialogNode(characterName = "泰格", text = "（嘿嘿一笑）\n不，我打算拉你陪我打游戏！我新买了一款双人合作游戏！"),
            DialogNode(characterName = "巴鲁", text = "（叹气）\n我就知道...行吧，下午陪你玩一会。"),
            DialogNode(characterName = "泰格", text = "（兴奋地举起双手）\n好耶！巴鲁最棒了！"),
            DialogNode(characterName = "巴鲁", text = "（无奈地摇摇头，但嘴角带着笑意）\n赶紧吃你的肉吧。"),
            DialogNode(characterName = "旁白", text = "窗外的夜色渐渐降临，食堂里充满了两人欢快的交谈声。"),
            
            // --- 过场 ---
            DialogNode(characterName = "系统", text = "【第一部分结束，接下来是龙的晚餐】"),

            // --- 第四段：德拉贡的独白 (龙兽人) ---
            DialogNode(characterName = "旁白", text = "伴随着钥匙转动的清脆声响，沉重的防盗门被推开了。"),
            DialogNode(characterName = "德拉贡", text = "（龙兽人，疲惫地叹了口气，将公文包随手扔在玄关的柜子上）\n呼...终于下班了。"),
            DialogNode(characterName = "旁白", text = "他脱下有些紧绷的西装外套，露出里面结实的深灰色鳞片。"),
            DialogNode(characterName = "德拉贡", text = "（伸了个大大的懒腰，背后的龙翼舒展开来，发出骨骼摩擦的咔咔声）\n还是家里舒服。"),
            DialogNode(characterName = "旁白", text = "粗壮的龙尾在身后惬意地甩动了一下，不小心扫到了旁边的鞋架。"),
            DialogNode(characterName = "德拉贡", text = "（连忙扶住摇晃的鞋架）\n哎呀，又忘了控制尾巴的力道。"),
            DialogNode(characterName = "旁白", text = "换上宽大的居家服后，德拉贡拖着步子走进了厨房。"),
            DialogNode(characterName = "德拉贡", text = "（打开冰箱门，暖黄色的灯光照亮了他棱角分明的脸庞）\n让我看看今晚吃什么..."),
            DialogNode(characterName = "旁白", text = "冰箱里塞满了各种肉类和新鲜蔬菜。"),
            DialogNode(characterName = "德拉贡", text = "（摸了摸下巴）\n今天在公司受了一肚子气，必须吃点好的犒劳自己。"),
            DialogNode(characterName = "德拉贡", text = "（从冷冻室拿出一大块带骨牛排）\n就决定是你了，香辣炖牛排！"),
            DialogNode(characterName = "旁白", text = "他熟练地将牛排放在案板上，锋利的龙爪轻松地划开包装。"),
            DialogNode(characterName = "德拉贡", text = "（拿起菜刀，开始切洋葱和土豆）\n切切切...哈啾！这洋葱真够劲的。"),
            DialogNode(characterName = "旁白", text = "虽然拥有强大的龙族血统，但在切洋葱这件事上，德拉贡依然会流眼泪。"),
            DialogNode(characterName = "德拉贡", text = "（揉了揉发红的眼睛，把切好的蔬菜装进碗里）\n接下来是处理肉。"),
            DialogNode(characterName = "旁白", text = "他将牛排切成大块，撒上粗盐、黑胡椒和特制的龙族辣椒粉。"),
            DialogNode(characterName = "德拉贡", text = "（满意地看着腌制好的肉）\n完美。现在准备点火。"),
            DialogNode(characterName = "旁白", text = "德拉贡走到燃气灶前，却没有伸手去拧开关。"),
            DialogNode(characterName = "德拉贡", text = "（深吸一口气，喉咙深处发出低沉的咕噜声）\n呼——"),
            DialogNode(characterName = "旁白", text = "一小团精准控制的赤红色火焰从他口中喷出，瞬间点燃了灶台上的炉火。"),
            DialogNode(characterName = "德拉贡", text = "（得意地笑了笑）\n省了打火机的钱。"),
            DialogNode(characterName = "旁白", text = "他在锅里倒上橄榄油，等油温升高后，将牛排块倒了进去。"),
            DialogNode(characterName = "旁白", text = "滋啦——浓郁的肉香和油脂的焦香味瞬间弥漫了整个厨房。"),
            DialogNode(characterName = "德拉贡", text = "（用铲子翻动着肉块，金黄色的眼瞳倒映着火光）\n对，就是这个声音，太治愈了。"),
            DialogNode(characterName = "旁白", text = "等肉块表面煎至焦黄，他倒入切好的蔬菜，翻炒出香味。"),
            DialogNode(characterName = "德拉贡", text = "（拿起一瓶红酒，倒了半瓶进去）\n加上灵魂料汁。"),
            DialogNode(characterName = "旁白", text = "锅里顿时腾起一阵白雾，酒香四溢。"),
            DialogNode(characterName = "德拉贡", text = "（盖上锅盖，把火调小）\n好了，接下来就是等待时间魔法了。"),
            DialogNode(characterName = "旁白", text = "在炖肉的半个小时里，德拉贡坐到客厅的沙发上，打开了电视。"),
            DialogNode(characterName = "电视播音员", text = "今日新闻，本市将迎来新一轮降温..."),
            DialogNode(characterName = "德拉贡", text = "（靠在柔软的靠垫上，尾巴搭在沙发扶手上）\n降温啊...正好适合吃炖肉。"),
            DialogNode(characterName = "旁白", text = "咕嘟咕嘟的声音从厨房传来，伴随着越来越浓郁的香味。"),
            DialogNode(characterName = "德拉贡", text = "（耳朵动了动，站起身）\n时间差不多了。"),
            DialogNode(characterName = "旁白", text = "他回到厨房，掀开锅盖。浓稠的汤汁包裹着软烂的牛排和蔬菜，色泽诱人。"),
            DialogNode(characterName = "德拉贡", text = "（深深吸了一口香气）\n太香了！我的厨艺果然是世界第一！"),
            DialogNode(characterName = "旁白", text = "他将炖肉盛入一个巨大的瓷碗中，又配上两片烤得酥脆的面包。"),
            DialogNode(characterName = "德拉贡", text = "（端着晚餐来到餐桌前坐下）\n我开动了！"),
            DialogNode(characterName = "旁白", text = "他用叉子叉起一块肉放进嘴里。肉质软烂，入口即化，辛辣的汤汁瞬间刺激了味蕾。"),
            DialogNode(characterName = "德拉贡", text = "（幸福地眯起眼睛，尾巴在身后欢快地摇摆）\n唔...好吃！辣椒放得刚刚好！"),
            DialogNode(characterName = "旁白", text = "他撕下一块面包，蘸着浓郁的汤汁，大口咀嚼着。"),
            DialogNode(characterName = "德拉贡", text = "（一边吃一边看着窗外的万家灯火）\n虽然一个人住有点冷清，但能吃到自己做的美食，也是一种幸福啊。"),
            DialogNode(characterName = "旁白", text = "城市的喧嚣被隔绝在窗外，屋内只有咀嚼声和偶尔的赞叹声。"),
            DialogNode(characterName = "德拉贡", text = "（喝掉最后一口汤，满意地拍了拍微鼓的肚子）\n呼...活过来了。"),
            DialogNode(characterName = "旁白", text = "吃饱喝足的龙兽人靠在椅子上，享受着这属于他一个人的宁静夜晚。"),
            DialogNode(characterName = "德拉贡", text = "（打了个哈欠）\n明天...也要继续加油啊。"),

            // --- 结束 ---
            DialogNode(characterName = "系统", text = "【全部 Demo 剧情结束】")
        )
    )
}
